/*
 * Adapts the shared currency payment bank preparer: it adds no system properties and gives the
 * client block its own layout.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.CurrencyPaymentBankContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class BBinCurrencyPaymentBankContentPreparer extends CurrencyPaymentBankContentPreparer {

    /**
     * The override is empty and does not call super, so the parent's body does not run and params
     * gets nothing here.
     */
    @Override
    public void prepareSystemProperties(Map<String, Object> params, IExportService exportService) {

    }

    /**
     * Puts name and INN on one line, then the labelled country code and country on separate lines.
     * It then passes the builder and the CLN prefix to the inherited appendAddress and returns the
     * text of its result.
     */
    @Override
    public String prepareClientInfo(InfExportDocument dataDocument) {
        StringBuilder info = new StringBuilder();
        Util.buildString(info, null, dataDocument.getValueByName("CLN_NAME"), null);
        Util.buildString(info, " INN ", dataDocument.getValueByName("CLN_INN"), null);
        Util.appendNewLine(info);
        Util.buildString(info, "Code Country: ", dataDocument.getValueByName("CLN_COUNTRY_CODE"), "\n");
        Util.buildString(info, "Country: ", dataDocument.getValueByName("CLN_COUNTRY"), null);
        Util.appendNewLine(info);
        return appendAddress(dataDocument, info, "CLN").toString();
    }
}
