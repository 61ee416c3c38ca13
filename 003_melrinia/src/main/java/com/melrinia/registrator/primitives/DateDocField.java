/*
 * Validates a document issue date. It runs DateField's checks with issue-specific error keys, then
 * requires the date to be no earlier than the client's birth date stored under client key "8".
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDocField extends DateField {
    @Override
    public void saveValue() {
        // The keys are set before super.saveValue so that the parent's 1900 and future-date errors
        // use the issue wording.
        lessThan1900ErrorKey = "date_issue_less_than_1900_error";
        moreThanNowErrorKey = "date_issue_more_than_now_error";
        super.saveValue();
        Scenario scenario = Scenario.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date issue = null;
        Date birth = null;
        try {
            issue = sdf.parse(getValue2().toString());
            // A missing birth date makes parse throw, which is reported as the same parse error.
            birth = sdf.parse(scenario.getClientValue("8"));
        }
        catch (Exception ex) {
             WizardFrame.showWarning(
                 Scenario.getInstance().getLocalizedString("error"),
                 Scenario.getInstance().getLocalizedString("parse_date_error")
             );
             throw new IllegalArgumentException("parse_date_error");
        }

        // A date equal to the birth date passes; issue 01.02.2000 with birth 02.02.2000 fails.
        if (issue.before(birth)) {
             WizardFrame.showWarning(
                 Scenario.getInstance().getLocalizedString("error"),
                 Scenario.getInstance().getLocalizedString("issue_date_error")
             );
             throw new IllegalArgumentException("issue_date_error");
        }
    }
}
