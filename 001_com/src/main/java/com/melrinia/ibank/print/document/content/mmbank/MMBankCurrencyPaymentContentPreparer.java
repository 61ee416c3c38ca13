/*
 * Builds five multi-line text blocks for the print form of a currency payment order: client,
 * client bank, intermediary bank, recipient bank and recipient. Each block reads named document
 * fields and passes them, with an optional label and a trailing separator, to Util.buildString,
 * then calls Util.trimNewLine on the result. All three bank blocks go through prepareBankInfo and
 * differ only in the field names they pass. The client bank passes null for the code and address
 * names, so those two lines are left out.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Подготовщик данных для документов «Платежное поручение» в
 * шаблонах ИБ для печати.
 */
public class MMBankCurrencyPaymentContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService channel, InfExportDocument infExportDocument) {
        // No condition is checked, so every document is prepared.
        return true;
    }

    @Override
    public void prepareContent(IExportService channel, InfExportDocument document, Map<String, Object> userDataMap) {
        userDataMap.put("CLN_BNK_INFO", prepareClientBankInfo(document));
        userDataMap.put("CLN_INFO", prepareClientInfo(document));
        userDataMap.put("INTERMED_BNK_INFO", prepareIntermedBankInfo(document));
        userDataMap.put("RCPT_BNK_INFO", prepareRcptBankInfo(document));
        userDataMap.put("RCPT_INFO", prepareRcptInfo(document));
    }

    private String prepareClientInfo(InfExportDocument document) {
        StringBuilder sb = new StringBuilder();

        // Each field except the last ends with "\n"; the last gets null because it closes the
        // block.
        Util.buildString(sb, null, document.getValueByName("CLN_NAME"), "\n");
        Util.buildString(sb, "Code country: ", document.getValueByName("CLN_COUNTRY_CODE"), "\n");
        Util.buildString(sb, "INN: ", document.getValueByName("CLN_INN"), "\n");
        Util.buildString(sb, null, document.getValueByName("CLN_ADDR"), "\n");
        Util.buildString(sb, null, document.getValueByName("CLN_CITY"), "\n");
        Util.buildString(sb, null, document.getValueByName("CLN_COUNTRY"), null);

        Util.trimNewLine(sb);

        return sb.toString();
    }

    private String prepareRcptInfo(InfExportDocument document) {
        StringBuilder sb = new StringBuilder();

        Util.buildString(sb, null, document.getValueByName("RCPT_NAME"), "\n");
        Util.buildString(sb, "Acc. N: ", document.getValueByName("RCPT_ACCOUNT"), "\n");
        Util.buildString(sb, null, document.getValueByName("RCPT_COUNTRY"), "\n");
        // City and address share one line, separated by a space.
        Util.buildString(sb, null, document.getValueByName("RCPT_CITY"), " ");
        Util.buildString(sb, null, document.getValueByName("RCPT_ADDR"), null);

        Util.trimNewLine(sb);

        return sb.toString();
    }

    private String prepareClientBankInfo(InfExportDocument document) {
        // The order of the arguments follows the parameters: code, name, SWIFT, country, city,
        // address.
        return prepareBankInfo(document,
                null,
                "CLN_BNK_NAME",
                "CLN_BNK_BIC",
                "CLN_BNK_COUNTRY",
                "CLN_BNK_CITY",
                null
        );
    }

    private String prepareIntermedBankInfo(InfExportDocument document) {
        return prepareBankInfo(document,
                "INTERMED_BNK_CL_CODE",
                "INTERMED_BNK_NAME",
                "INTERMED_BNK_BIC",
                "INTERMED_BNK_COUNTRY",
                "INTERMED_BNK_CITY",
                "INTERMED_BNK_ADDR"
        );
    }

    private String prepareRcptBankInfo(InfExportDocument document) {
        return prepareBankInfo(document,
                "RCPT_BNK_CL_CODE",
                "RCPT_BNK_NAME",
                "RCPT_BNK_BIC",
                "RCPT_BNK_COUNTRY",
                "RCPT_BNK_CITY",
                "RCPT_BNK_ADDR"
        );
    }

    /**
     * The parameters are document field names, not values; a null code or address name skips that
     * line.
     */
    private String prepareBankInfo(InfExportDocument document,
                                   String keyClientCodeName,
                                   String nameName,
                                   String swiftName,
                                   String countryName,
                                   String cityName,
                                   String addressName) {

        StringBuilder sb = new StringBuilder();

        if (keyClientCodeName != null) {
            Util.buildString(sb, null, document.getValueByName(keyClientCodeName), "\n");
        }
        Util.buildString(sb, null, document.getValueByName(nameName), "\n");
        Util.buildString(sb, "SWIFT: ", document.getValueByName(swiftName), "\n");
        // Country and city go on one line, and appendNewLine then ends it before the optional
        // address line.
        Util.buildString(sb, null, document.getValueByName(countryName), " ");
        Util.buildString(sb, null, document.getValueByName(cityName), null);

        Util.appendNewLine(sb);

        if (addressName != null){
            Util.buildString(sb, null, document.getValueByName(addressName), "\n");
        }

        Util.trimNewLine(sb);

        return sb.toString();
    }

}
