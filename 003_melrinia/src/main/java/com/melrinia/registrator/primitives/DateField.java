/*
 * Checks dd.MM.yyyy text before saving. The day, month and year are cut from fixed positions; the
 * year must be at least 1900, the day must exist in the month, and the date must not lie after the
 * current moment. Each failure shows a localized warning and throws IllegalArgumentException with
 * the message key, so super.saveValue runs only for a valid date.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateField extends TextField {
    /**
     * The February entry is rewritten on every save to match the year being checked.
     */
    private final int daysInMonth[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    protected String lessThan1900ErrorKey = "date_less_than_1900_error";
    /**
     * Subclasses replace these keys to get their own messages.
     */
    protected String moreThanNowErrorKey = "date_more_than_now_error";

    @Override
    public void saveValue(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        int day, month, year;
        Date date = null;

        try {
            // The fixed substrings assume two-digit day and month; text shorter than ten
            // characters or non-digits throw here and are reported as a parse error.
            day = Integer.parseInt(((String)getValue2()).substring(0,2));
            month = Integer.parseInt(((String)getValue2()).substring(3,5));
            year = Integer.parseInt(((String)getValue2()).substring(6,10));

            // Leap rule: 2000 and 2024 give February 29 days, 1900 and 2023 give 28.
            if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
                daysInMonth[1] = 29;
            else
                daysInMonth[1] = 28;
            // SimpleDateFormat is lenient by default and would roll 31.02 into March, which is why
            // day and month are range-checked separately below.
            date = sdf.parse((String)getValue2());
        }
        catch (Exception ex) {
             WizardFrame.showWarning(
                 Scenario.getInstance().getLocalizedString("error"),
                 Scenario.getInstance().getLocalizedString("parse_date_error")
             );
             throw new IllegalArgumentException("parse_date_error");
        }

        if (year < 1900) showError(lessThan1900ErrorKey);

        // For example, 29.02.2023 fails because daysInMonth[1] is 28 for that year.
        if (!(isInRange(month, 1, 12) && isInRange(day, 1, daysInMonth[month - 1]))) {
            showError("format_date_error");
        }

        Date today = new Date();
        // The parsed date is midnight, so today's date passes and only later dates fail.
        if (today.before(date)) showError(moreThanNowErrorKey); 

        super.saveValue();
    }

    private void showError(String key) {
        WizardFrame.showWarning(
            Scenario.getInstance().getLocalizedString("error"),
            Scenario.getInstance().getLocalizedString(key)
        );
        throw new IllegalArgumentException(key);
    }

    private boolean isInRange(int number, int min, int max) {
        return ((number >= min) && (number <= max));
    }

}
