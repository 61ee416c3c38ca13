/*
 * Fills the content map for a currency sale request. It formats HTML-tagged sentences from fixed
 * MessageFormat templates, joins lists built from fixed field-name arrays, and adds verbal forms
 * of five amount and currency pairs. prepareContent reads everything from the document, while
 * prepareRecallContent reads the total back out of the content map itself. The private list
 * builders share appendData, which joins only non-blank parts, so missing fields leave no stray
 * separators.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class RncbCurrencyFsaleContentPreparer implements IUserDataContentPreparer {

    /**
     * MessageFormat treats single quotes as escapes, so any apostrophe added to these templates
     * must be doubled. A null argument is rendered as "null".
     */
    private final static String ASKING_FOR_TRANSFER_TEMPLATE = "<b>Просим</b> {0} перечислить с нашего транзитного валютного счета N\u00a0<u>{1}</u> на счет N\u00a0<u>{2}</u> для продажи сумму иностранной валюты:";
    private final static String TRANSFER_INFO_TEMPLATE = "<b>Зачислить</b> на текущий валютный счет* N <u>{0}</u> в банке <u>{1}</u> иностранную валюту ";

    private final static String OUTSIDE_COMMISSION_INFO_TEMPLATE = "Комиссию за продажу иностранной валюты и комиссию за перевод просим списать со счета нашей организации в российских рублях N {0} в {1} либо удержать из суммы рублей, вырученных от продажи иностранной валюты.";
    private final static String PAYMENT_TEMPLATE = "N {0} от {1} сумма - {2} {3}";

    /**
     * Read in this order and joined with ", " into the bank part of TRANSFER_INFO; blank fields
     * are skipped.
     */
    private final static String[] TRANSFER_BANK_INFO_FIELDS = {
            "TRANSFER_BNK_NAME",
            "TRANSFER_BNK_CITY",
            "TRANSFER_BNK_ADDR",
            "TRANSFER_BNK_BIC_TYPE",
            "TRANSFER_BNK_BIC"
    };

    private final static String[] SUMS_FIELDS = {
            "SUM_1",
            "SUM_2",
            "SUM_3",
            "SUM_4",
            "SUM_5"
    };

    /**
     * Each field holds one packed payment row in the form that getRowFromTable parses.
     */
    private final static String[] PAYMENTS_FIELDS = {
            "PMNTS_1",
            "PMNTS_2",
            "PMNTS_3",
            "PMNTS_4",
            "PMNTS_5"
    };

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        content.put("NOTIFICATION_INFO", getNotificationInfo(document));

        String clnBnkName = document.getValueByName("CLN_BNK_NAME");
        content.put("ASKING_FOR_TRANSFER", MessageFormat.format(ASKING_FOR_TRANSFER_TEMPLATE,
                clnBnkName,
                document.getValueByName("SALE_ACCOUNT"),
                document.getValueByName("DEPON_ACCOUNT")
        ));
        content.put("TRANSFER_INFO", MessageFormat.format(TRANSFER_INFO_TEMPLATE,
                document.getValueByName("TRANSFER_ACCOUNT"),
                getTransferBankInfo(document)
        ));

        // A missing commission account becomes an underlined blank to be filled by hand. An empty
        // string is not null, so it gives empty <u></u> tags instead.
        String commissionAccount = document.getValueByName("TRANSFER_COMM_ACC");
        if (commissionAccount != null){
            commissionAccount = "<u>" + commissionAccount + "</u>";
        } else {
            commissionAccount = "<u>____________________</u>";
        }
        content.put("COMMISSION_INFO", MessageFormat.format(OUTSIDE_COMMISSION_INFO_TEMPLATE,
                commissionAccount,
                clnBnkName
        ));

        // The total currency is applied to every sum and every payment row.
        String currency = document.getValueByName("TOTAL_CURRENCY");
        content.put("TOTAL_SUMS", getSums(document, currency));
        content.put("PAYMENTS", getPayments(document, currency));

        // Each amount and currency is cast from the raw document map, so an entry of another type
        // throws ClassCastException.
        content.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) document.get("TOTAL_SUM"), (String) document.get("TOTAL_CURRENCY"), false));
        content.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) document.get("FORCE_SALE_SUM"), (String) document.get("FORCE_SALE_CURRENCY"), false));
        content.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) document.get("SALE_SUM"), (String) document.get("SALE_CURRENCY"), false));
        content.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) document.get("TRANSFER_SUM"), (String) document.get("TRANSFER_CURRENCY"), false));
        content.put("VERBAL_SPECIAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) document.get("SPECIAL_SUM"), (String) document.get("SPECIAL_CURRENCY"), false));
    }

    /**
     * Unlike prepareContent, this method takes the amount and currency from the content map rather
     * than the document, and it passes true as the last flag.
     */
    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        content.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) content.get("TOTAL_SUM"), (String) content.get("TOTAL_CURRENCY"), true));
    }

    /**
     * With both fields the result is "N <num> от <date>". With only the date it starts with a
     * space, and with neither it is empty.
     */
    private String getNotificationInfo(InfExportDocument document){
        StringBuilder builder = new StringBuilder();

        String num = document.getValueByName("NOTIFICATION_NUM");
        if (num != null){
            builder.append("N ").append(num);
        }

        String date = document.getValueByName("NOTIFICATION_DATE");
        if (date != null){
            builder.append(" от ").append(date);
        }

        return builder.toString();
    }

    private String getTransferBankInfo(InfExportDocument document){
        StringBuilder builder = new StringBuilder();
        String separator = ", ";

        String data;
        for (String field : TRANSFER_BANK_INFO_FIELDS) {
            data = document.getValueByName(field);
            appendData(data, separator, builder);
        }

        return builder.toString();
    }

    /**
     * If only SUM_1 and SUM_3 hold 1500 and 20, the result is the two formatted amounts, each
     * followed by the currency, joined by "; ".
     */
    private String getSums(InfExportDocument document, String currency){
        StringBuilder builder = new StringBuilder();
        String separator = "; ";

        String data;
        for (String field : SUMS_FIELDS) {
            data = document.getValueByName(field);
            data = CurrencyExportUtils.formatMoney(data);
            if (!Util.isEmpty(data)){
                // Spaces inside the formatted amount become non-breaking so the number stays on
                // one line. The space before the currency is added afterwards and stays breakable.
                data = data.replace(' ', '\u00A0');
                data = data + " " + currency;
                appendData(data, separator, builder);
            }
        }

        return builder.toString();

    }

    private String getPayments(InfExportDocument document, String currency){
        StringBuilder builder = new StringBuilder();
        String separator = "; ";

        String data;
        for (String field : PAYMENTS_FIELDS) {
            data = document.getValueByName(field);
            // Here the replacement runs over the whole row, so every space becomes non-breaking,
            // including the template's own. A blank row yields "", which appendData skips.
            data = getRowFromTable(data, currency).replace(' ', '\u00A0');
            appendData(data, separator, builder);
        }

        // The prefix is added only when at least one row was produced, so with no payments the
        // result is empty.
        if (builder.length() > 0){
            builder.insert(0, "платеж ");
        }

        return builder.toString();

    }

    // Parses "KEY=value;KEY=value" row data into a payment description
    private String getRowFromTable(String rowData, String currency){
        if ((rowData == null) || (rowData.trim().isEmpty())){
            return "";
        }

        // These defaults make a missing part print as empty text rather than "null".
        Map<String, String> data = new HashMap<String, String>();
        data.put("NM", "");
        data.put("DT", "");
        data.put("AM", "");

        String[] values = rowData.split(";");
        for (String value : values) {
            if (value.trim().isEmpty()) {
                continue;
            }

            // A part without '=' is ignored. The split is at the first '=', so a value may itself
            // contain '='. Keys are not trimmed, so " NM" does not replace NM, and a repeated key
            // keeps its last value.
            int index = value.indexOf('=');
            if (index == -1) {
                continue;
            }

            String key = value.substring(0, index);

            value = value.substring(index + 1);
            data.put(key, value);
        }

        String amount = CurrencyExportUtils.formatMoney(data.get("AM"));

        // For "NM=7;AM=100" the result is "N 7 от  сумма - ", then the formatted 100 and the
        // currency; DT stays empty.
        return MessageFormat.format(
                PAYMENT_TEMPLATE,
                data.get("NM"), data.get("DT"), amount, currency);
    }

    private void appendData(String data, String separator, StringBuilder builder){
        // Whitespace-only data counts as empty, and the separator goes before every appended part
        // except the first.
        if ((data != null) && (!data.trim().isEmpty())){
            if (builder.length() > 0){
                builder.append(separator);
            }
            builder.append(data);
        }
    }

}
