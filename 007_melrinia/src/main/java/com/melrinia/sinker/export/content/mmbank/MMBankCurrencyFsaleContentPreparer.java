/*
 * Turns a stored currency-sale document into text fragments for an export template, each stored in
 * appliedVariables under a fixed key. prepare parses the document once into a DocumentContent
 * record and passes it to private helpers. Each helper reads fixed field names, drops empty values
 * and joins the rest with separators through appendPart. Amounts go through formatAmount, which
 * uses the shared decimalFormat field and keeps the raw text when it cannot be parsed. Several
 * fragments carry HTML tags (b, u) and no-break spaces, so the template is expected to render
 * markup.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.ibank.export.NumberFormats;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class MMBankCurrencyFsaleContentPreparer implements IUserDataContentPreparer {

    /**
     * {0} is the client bank name, {1} SALE_ACCOUNT and {2} DEPON_ACCOUNT; the no-break space
     * keeps each "N" on the same line as its account number.
     */
    private static final String ASKING_FOR_TRANSFER_FORMAT =
            "<b>Просим</b> {0} перечислить с нашего транзитного валютного счета N\u00A0<u>{1}</u> на счет N\u00A0<u>{2}</u> "
                    + "для продажи сумму иностранной валюты:";

    private static final String TRANSFER_INFO_FORMAT = "<b>Зачислить</b> на текущий валютный счет* N <u>{0}</u> в банке <u>{1}</u> " + "иностранную валюту ";

    private static final String COMMISSION_INFO_FORMAT = "Комиссию за обязательную продажу просим списать со счета нашей организации в российских рублях N {0} в {1}";
    private static final String COMMISSION_INFO_FORMAT_FOREIGN = "Комиссию за продажу иностранной валюты и комиссию за перевод просим списать со счета нашей организации в российских рублях N {0} в {1}"
            + " либо удержать из суммы рублей, вырученных от продажи иностранной валюты.";

    /**
     * {0} payment number, {1} payment date, {2} formatted amount, {3} currency.
     */
    private static final String PAYMENT_LINE_FORMAT = "N {0} от {1} сумма - {2} {3}";

    /**
     * The order of this array is the order of the parts in the comma-joined bank description.
     */
    private static final String[] TRANSFER_BANK_FIELDS = new String[] {
        "TRANSFER_BNK_NAME",
        "TRANSFER_BNK_CITY",
        "TRANSFER_BNK_ADDR",
        "TRANSFER_BNK_BIC_TYPE",
        "TRANSFER_BNK_BIC"
    };

    /**
     * At most five sums and five payments are read; any further fields of the same kind are
     * ignored.
     */
    private static final String[] SUM_FIELDS = new String[] {
            "SUM_1", "SUM_2", "SUM_3", "SUM_4", "SUM_5"
    };
    private static final String[] PAYMENT_FIELDS = new String[] {
            "PMNTS_1", "PMNTS_2", "PMNTS_3", "PMNTS_4", "PMNTS_5"
    };

    /**
     * One formatter instance serves every formatAmount call made by this preparer.
     */
    private DecimalFormat decimalFormat = NumberFormats.createSpaceGroupedFormat();

    public void prepare(PersistentDocument document, Map appliedVariables) {
        DocumentContent documentContent = RecordConverter.buildRecord(document.getType(), document.getContent());

        appliedVariables.put("NOTIFICATION_INFO", notificationInfo(documentContent));

        String clientBankName = documentContent.getValueByName("CLN_BNK_NAME");
        appliedVariables.put("ASKING_FOR_TRANSFER", MessageFormat.format(
                ASKING_FOR_TRANSFER_FORMAT,
                clientBankName,
                documentContent.getValueByName("SALE_ACCOUNT"),
                documentContent.getValueByName("DEPON_ACCOUNT")
        ));

        appliedVariables.put("TRANSFER_INFO", MessageFormat.format(
                TRANSFER_INFO_FORMAT,
                documentContent.getValueByName("TRANSFER_ACCOUNT"),
                transferBankInfo(documentContent)
        ));

        String bic = documentContent.getValueByName("RECEIVED_BNK_BIC");
        String commisionAccount = documentContent.getValueByName("TRANSFER_COMM_ACC");
        // A blank commission account prints as an underlined empty line so the account can be
        // written in by hand.
        if (StringUtils.isNotEmpty(commisionAccount)) {
            commisionAccount = "<u>" + commisionAccount + "</u>";
        } else {
            commisionAccount = "<u>____________________</u>";
        }
        // Only the two BIC values in isSpecialBic select the shorter wording; any other value,
        // including null, selects the foreign wording and its extra clause.
        appliedVariables.put("COMMISSION_INFO", MessageFormat.format(
                isSpecialBic(bic) ? COMMISSION_INFO_FORMAT : COMMISSION_INFO_FORMAT_FOREIGN,
                commisionAccount,
                clientBankName
        ));

        // The same currency code is appended to every sum and every payment line.
        String currency = documentContent.getValueByName("TOTAL_CURRENCY");
        appliedVariables.put("TOTAL_SUMS", totalSums(documentContent, currency));
        appliedVariables.put("PAYMENTS", paymentsInfo(documentContent, currency));
    }

    /**
     * With number "12" and date "D", the result is "N 12 от D"; with only a date it is " от D"
     * with a leading space; with neither it is empty.
     */
    private String notificationInfo(DocumentContent documentContent) {
        StringBuilder info = new StringBuilder();
        String notificationNumber = documentContent.getValueByName("NOTIFICATION_NUM");
        if (StringUtils.isNotEmpty(notificationNumber)) {
            info.append("N ").append(notificationNumber);
        }
        String notificationDate = documentContent.getValueByName("NOTIFICATION_DATE");
        if (StringUtils.isNotEmpty(notificationDate)) {
            info.append(" от ").append(notificationDate);
        }
        return info.toString();
    }

    private String transferBankInfo(DocumentContent documentContent) {
        StringBuilder bankInfo = new StringBuilder();
        for (String transferBankField : TRANSFER_BANK_FIELDS) {
            String value = documentContent.getValueByName(transferBankField);
            appendPart(value, ", ", bankInfo);
        }
        return bankInfo.toString();
    }

    /**
     * A null sum makes formatAmount return null and an unparsable sum comes back unchanged, so the
     * isNotEmpty check is what skips missing sums. Spaces become no-break spaces so a grouped
     * number never wraps. The sums are joined with "; ".
     */
    private String totalSums(DocumentContent documentContent, String currency) {
        StringBuilder totals = new StringBuilder();
        for (String sumField: SUM_FIELDS) {
            String originalSum = documentContent.getValueByName(sumField);
            String resultSum = formatAmount(originalSum);
            if (StringUtils.isNotEmpty(resultSum)) {
                resultSum = resultSum.replace(' ', '\u00A0');
                resultSum = resultSum + " " + currency;
                appendPart(resultSum, "; ", totals);
            }
        }
        return totals.toString();
    }

    /**
     * formatPayment returns "" for an empty field and appendPart drops it, so the "платеж " prefix
     * is added only when at least one payment is present.
     */
    private String paymentsInfo(DocumentContent documentContent, String currency) {
        StringBuilder payments = new StringBuilder();
        for (String paymentField : PAYMENT_FIELDS) {
            String paymentContent = documentContent.getValueByName(paymentField);
            // Every space is replaced, including the ones from PAYMENT_LINE_FORMAT, so each
            // payment line stays unbroken.
            String resultPayment = formatPayment(paymentContent, currency).replace(' ', '\u00A0');
            appendPart(resultPayment, "; ", payments);
        }

        if (payments.length() > 0) {
            payments.insert(0, "платеж ");
        }

        return payments.toString();
    }

    // Payment content is a list of "key=value" pairs separated by ';' (NM - number, DT - date, AM - amount)
    private String formatPayment(String paymentInfo, String currency) {
        // Returning early avoids printing an empty "N  от  сумма -" line for a missing payment.
        if (StringUtils.isEmpty(paymentInfo)) {
            return "";
        }

        // These defaults make a missing key print as an empty string instead of "null" in
        // MessageFormat.
        Map<String, String> paymentFields = new HashMap<String, String>();
        paymentFields.put("NM", "");
        paymentFields.put("DT", "");
        paymentFields.put("AM", "");
        // For "NM=7;DT=D;AM=100", the map ends up as NM=7, DT=D, AM=100. Keys are not trimmed, so
        // " DT=D" would be stored under " DT" and ignored. Parts without '=' are skipped, a
        // repeated key keeps its last value, and a value may itself contain '='.
        String[] infoParts = paymentInfo.split(";");
        for (String infoPart : infoParts) {
            if (infoPart.trim().isEmpty()) {
                continue;
            }

            int eqIndex = infoPart.indexOf('=');
            if (eqIndex != -1) {
                String key = infoPart.substring(0, eqIndex);
                String value = infoPart.substring(eqIndex + 1);
                paymentFields.put(key, value);
            }
        }
        String amountText = paymentFields.get("AM");
        // A missing amount stays "", and BigDecimal rejects "", so formatAmount returns ""
        // unchanged.
        String amount = formatAmount(amountText);

        return MessageFormat.format(PAYMENT_LINE_FORMAT, paymentFields.get("NM"), paymentFields.get("DT"), amount, currency);
    }

    private void appendPart(String part, String partSeparator, StringBuilder builder) {
        // Null and whitespace-only parts are dropped, and the separator is placed only between two
        // kept parts, never in front.
        if ((part == null) || (part.trim().isEmpty())) {
            return;
        }

        if (builder.length() > 0) {
            builder.append(partSeparator);
        }
        builder.append(part);
    }

    private boolean isSpecialBic(String bic) {
        return "044030799".equals(bic) || "044525219".equals(bic);
    }

    /**
     * Any exception, whether from a null or a non-numeric input, returns the input unchanged.
     */
    private String formatAmount(String amount) {
        try {
            return decimalFormat.format(new BigDecimal(amount));
        } catch (Exception e) {
            return amount;
        }
    }
}
