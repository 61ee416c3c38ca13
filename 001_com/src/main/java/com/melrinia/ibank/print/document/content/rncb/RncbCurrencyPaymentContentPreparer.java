/*
 * Builds four multi-line text blocks for a currency payment form: the client bank, the client, an
 * intermediary bank, and the recipient bank with its recipient. Each block feeds fields through
 * Util.buildString in a fixed order, giving each one a prefix and a following separator, and then
 * hands the builder to Util.trimNewLine. The three bank blocks share prepareBankInfo and differ
 * only in the field names they pass. A null name switches off that optional line.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class RncbCurrencyPaymentContentPreparer implements IBankDataContentPreparer {

    /**
     * Returns true for every document, so this preparer never declines to run.
     */
    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument document) {
        return true;
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        content.put("CLN_BNK_INFO", prepareClientBankInfo(document));
        content.put("CLN_INFO", prepareClientInfo(document));

        content.put("INTERMED_BNK_INFO", prepareIntermedBankInfo(document));

        content.put("RCPT_BNK_INFO", prepareRcptBankInfo(document));
        content.put("RCPT_INFO", prepareRcptInfo(document));
    }

    private String prepareClientInfo(InfExportDocument document) {
        StringBuilder builder = new StringBuilder();

        // Each call passes a prefix, the field value and the separator to follow it. The last
        // field gets null instead of "\n".
        Util.buildString(builder, null, document.getValueByName("CLN_NAME"), "\n");
        Util.buildString(builder, "Code country: ", document.getValueByName("CLN_COUNTRY_CODE"), "\n");
        Util.buildString(builder, "INN: ", document.getValueByName("CLN_INN"), "\n");
        Util.buildString(builder, null, document.getValueByName("CLN_ADDR"), "\n");
        Util.buildString(builder, null, document.getValueByName("CLN_CITY"), "\n");
        Util.buildString(builder, null, document.getValueByName("CLN_COUNTRY"), null);

        Util.trimNewLine(builder);

        return builder.toString();
    }

    private String prepareRcptInfo(InfExportDocument document) {
        StringBuilder builder = new StringBuilder();

        Util.buildString(builder, null, document.getValueByName("RCPT_NAME"), "\n");
        Util.buildString(builder, "Acc. N: ", document.getValueByName("RCPT_ACCOUNT"), "\n");
        Util.buildString(builder, null, document.getValueByName("RCPT_COUNTRY"), "\n");
        // City and address share the last line, joined by a space, while the earlier fields are
        // separated by "\n".
        Util.buildString(builder, null, document.getValueByName("RCPT_CITY"), " ");
        Util.buildString(builder, null, document.getValueByName("RCPT_ADDR"), null);

        Util.trimNewLine(builder);

        return builder.toString();
    }

    /**
     * The client bank passes null for the code and address names, so its block has neither a code
     * line nor an address line.
     */
    private String prepareClientBankInfo(InfExportDocument document) {
        return prepareBankInfo(document, null,
                "CLN_BNK_NAME", "CLN_BNK_BIC", "CLN_BNK_COUNTRY", "CLN_BNK_CITY", null);
    }

    private String prepareIntermedBankInfo(InfExportDocument document) {
        return prepareBankInfo(document, "INTERMED_BNK_CL_CODE",
                "INTERMED_BNK_NAME", "INTERMED_BNK_BIC", "INTERMED_BNK_COUNTRY", "INTERMED_BNK_CITY", "INTERMED_BNK_ADDR");
    }

    private String prepareRcptBankInfo(InfExportDocument document) {
        return prepareBankInfo(document, "RCPT_BNK_CL_CODE",
                "RCPT_BNK_NAME", "RCPT_BNK_BIC", "RCPT_BNK_COUNTRY", "RCPT_BNK_CITY", "RCPT_BNK_ADDR");
    }

    /**
     * Lines appear in this order: the optional code, the name, "SWIFT: " with the BIC, country and
     * city separated by a space, then the optional address.
     */
    private String prepareBankInfo(InfExportDocument document, String code, String name,
                                   String bic, String country, String city, String address) {
        StringBuilder builder = new StringBuilder();

        if (code != null) {
            Util.buildString(builder, null, document.getValueByName(code), "\n");
        }

        Util.buildString(builder, null, document.getValueByName(name), "\n");
        Util.buildString(builder, "SWIFT: ", document.getValueByName(bic), "\n");
        Util.buildString(builder, null, document.getValueByName(country), " ");
        Util.buildString(builder, null, document.getValueByName(city), null);
        // City has no separator of its own, so Util.appendNewLine is called here, whether or not
        // an address follows.
        Util.appendNewLine(builder);

        if (address != null) {
            Util.buildString(builder, null, document.getValueByName(address), "\n");
        }

        Util.trimNewLine(builder);

        return builder.toString();
    }

}
