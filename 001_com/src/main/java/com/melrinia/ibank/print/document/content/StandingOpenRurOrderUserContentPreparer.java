/*
 * Adds two derived fields for a standing order form: the numeric VO code taken from the start of
 * PAYMENT_DETAILS, or null when there is none, and the Russian description of the PERIOD_TYPE
 * code, with unknown codes turned into the service's exception.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandingOpenRurOrderUserContentPreparer implements IUserDataContentPreparer {
    /**
     * Выделяет числовой код из заголовка вида {VO<код>} в начале назначения платежа (группа 2).
     */
    private static final Pattern pattern = Pattern.compile("(^\\{VO?(\\d+)})");

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content) {
        final String paymentDetails = document.getValueByName("PAYMENT_DETAILS");
        final String voCode = getCodeNumbers(paymentDetails);
        content.put("VO_CODE", voCode);

        final String periodType = document.getValueByName("PERIOD_TYPE");
        PeriodRef periodRef = PeriodRef.fromName(periodType, service);
        content.put("PERIOD_TYPE_STR", periodRef.getDesc());
    }

    private String getCodeNumbers(String txt) {
        final Matcher matcher = pattern.matcher(txt);
        final boolean found = matcher.find();
        if (found) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Maps each period code, the second constructor argument, to the Russian text printed on the
     * form.
     */
    enum PeriodRef {
        DAILY("ежедневно", "day"),
        WEEKLY("еженедельно", "week"),
        MONTHLY("ежемесячно", "month"),
        QUARTERLY("ежеквартально", "quarter"),
        YEARLY("ежегодно", "year");

        private String desc;
        private String name;

        PeriodRef(String desc, String name) {
            this.desc = desc;
            this.name = name;
        }

        final String getDesc() {
            return desc;
        }

        /**
         * Compares against the code rather than the enum constant name, so "month" gives MONTHLY
         * with the text "ежемесячно".
         */
        static PeriodRef fromName(String name, IExportService service) {
            for (PeriodRef ref : values()) {
                if (name.equals(ref.name)) {
                    return ref;
                }
            }
            throw service.createException("Недопустимое описание периодичности: " + name);
        }
    }
}
