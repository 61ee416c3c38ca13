/*
 * Formats and parses dates for export text, with Russian genitive month names taken from
 * MonthNames. formatDate and reformatDate build a new SimpleDateFormat on every call, and both
 * return an empty string for null input; reformatDate also returns it when parsing fails.
 * getMonthName and formatQuotedDate read fields through a default-time-zone Calendar and look up
 * the zero-based month in the shared monthNames map.
 */
package com.melrinia.ibank.export;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class DateUtils2 {
    static final Map monthNames = new MonthNames();
    private static final DateFormatSymbols russianSymbols = new MonthDateFormatSymbols();

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return newDateFormat(pattern).format(date);
    }

    public static String reformatDate(String text, String inputPattern, String outputPattern) {
        if (text == null) {
            return "";
        }
        Date date;
        try {
            date = newDateFormat(inputPattern).parse(text);
        } catch (ParseException e) {
            return "";
        }
        // Only the output side uses russianSymbols for month and day names in outputPattern; the
        // input is parsed with default-locale symbols, so text containing such names may fail to
        // parse and yield an empty string.
        return new SimpleDateFormat(outputPattern, russianSymbols).format(date);
    }

    public static String getMonthName(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, which matches the MonthNames keys 0 to 11 after
        // autoboxing; a null date throws from setTime.
        return (String) monthNames.get(calendar.get(Calendar.MONTH));
    }

    public static String formatQuotedDate(Date date, QuoteStyle quoteStyle, boolean dayTwoDigits) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        StringBuilder sb = new StringBuilder();
        sb.append(quoteStyle.openQuote);
        // Pads only when asked: day 5 of month index 2 with ANGLE_QUOTES and dayTwoDigits true
        // gives «05» марта and then the year, while false gives «5» марта.
        if (dayTwoDigits && day < 10) {
            sb.append("0");
        }
        sb.append(day)
                .append(quoteStyle.closeQuote)
                .append(" ")
                .append((String) monthNames.get(month))
                .append(" ")
                .append(year);
        return sb.toString();
    }

    /**
     * A fresh instance on each call avoids sharing SimpleDateFormat, which keeps mutable state and
     * is not thread-safe; the pattern is interpreted with the default locale.
     */
    private static DateFormat newDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
