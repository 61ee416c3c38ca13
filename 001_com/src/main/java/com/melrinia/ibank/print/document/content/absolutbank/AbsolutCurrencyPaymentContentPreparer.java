/*
 * Turns the named fields of a currency payment document into multi-line text blocks and boolean
 * flags, put into the params map for a print template. prepareContent is the entry point. It calls
 * one private builder per block; each builder reads values by name and joins them with
 * Util.buildString and Util.appendNewLine. It then sets three commission flags from the expense
 * type. The intermediary and recipient bank blocks share one builder, keyed by a field-name
 * prefix.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class AbsolutCurrencyPaymentContentPreparer implements IBankDataContentPreparer {
    /**
     * Returns true whatever the arguments, so this content is prepared for every document passed
     * in.
     */
    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument dataDocument) {
        return true;
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        params.put("CLN_BNK_INFO", prepareClientBankInfo(dataDocument));
        params.put("CLN_INFO", prepareClientInfo(dataDocument));
        params.put("INTERMED_BNK_INFO", prepareIntermedBankInfo(dataDocument));
        params.put("RCPT_BNK_INFO", prepareRcptBankInfo(dataDocument));
        params.put("RCPT_INFO", prepareRcptInfo(dataDocument));

        String expenseType = dataDocument.getValueByName("EXPENSE_TYPE");
        // Each flag comes from an exact, case-sensitive equals against one fixed phrase. Because
        // equals is called on the literal, a null EXPENSE_TYPE gives false instead of an
        // exception. The three phrases differ, so at most one flag is true, and any other text
        // leaves all three false.
        params.put("OUR_COMMISSION", "за наш счет".equals(expenseType));
        params.put("BEN_COMMISSION", "за счет Бенефициара".equals(expenseType));
        params.put("SHA_COMMISSION", "банка - за наш счет, банков-корр. - за счет Бенефициара".equals(expenseType));
    }

    private String prepareClientBankInfo(InfExportDocument dataDocument) {
        // The name is always followed by a comma and a space. City and country come after it, with
        // a comma separator passed after the city.
        StringBuilder info = new StringBuilder(dataDocument.getValueByName("CLN_BNK_NAME")).append(", ");
        Util.buildString(info, null, dataDocument.getValueByName("CLN_BNK_CITY"), ", ");
        Util.buildString(info, null, dataDocument.getValueByName("CLN_BNK_COUNTRY"), null);
        return info.toString();
    }

    private String prepareClientInfo(InfExportDocument dataDocument) {
        // The first line is the client name, the second the labelled country code, and the last
        // joins city and address.
        StringBuilder info = new StringBuilder(dataDocument.getValueByName("CLN_NAME")).append("\n");
        Util.buildString(info, "Code country: ", dataDocument.getValueByName("CLN_COUNTRY_CODE"), null);
        Util.appendNewLine(info);
        Util.buildString(info, null, dataDocument.getValueByName("CLN_CITY"), ", ");
        Util.buildString(info, null, dataDocument.getValueByName("CLN_ADDR"), null);
        return info.toString();
    }

    private String prepareIntermedBankInfo(InfExportDocument dataDocument) {
        return prepareBankInfo(dataDocument, "INTERMED");
    }

    private String prepareRcptBankInfo(InfExportDocument dataDocument) {
        return prepareBankInfo(dataDocument, "RCPT");
    }

    /**
     * Prepends type to every field name, so "RCPT" reads RCPT_BNK_NAME, RCPT_BNK_BIC and so on.
     * Output order is name, BIC type, BIC, country code, a new line, then city and address.
     */
    private String prepareBankInfo(InfExportDocument dataDocument, String type) {
        StringBuilder info = new StringBuilder();
        Util.buildString(info, null, dataDocument.getValueByName(type + "_BNK_NAME"), "\n");
        Util.buildString(info, null, dataDocument.getValueByName(type + "_BNK_BIC_TYPE"), ": ");
        Util.buildString(info, null, dataDocument.getValueByName(type + "_BNK_BIC"), " ");
        Util.buildString(info, "Code country : ", dataDocument.getValueByName(type + "_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(info);
        Util.buildString(info, null, dataDocument.getValueByName(type + "_BNK_CITY"), ", ");
        Util.buildString(info, null, dataDocument.getValueByName(type + "_BNK_ADDR"), null);
        return info.toString();
    }

    private String prepareRcptInfo(InfExportDocument dataDocument) {
        // The account is always written after a fixed "Acc: " label on its own line. City and
        // address are separated by a space, not a comma.
        StringBuilder info = new StringBuilder(dataDocument.getValueByName("RCPT_NAME"))
                .append("\nAcc: ").append(dataDocument.getValueByName("RCPT_ACCOUNT")).append("\n");
        Util.buildString(info, "Code country: ", dataDocument.getValueByName("RCPT_COUNTRY_CODE"), null);
        Util.appendNewLine(info);
        Util.buildString(info, null, dataDocument.getValueByName("RCPT_CITY"), " ");
        Util.buildString(info, null, dataDocument.getValueByName("RCPT_ADDR"), null);
        return info.toString();
    }
}
