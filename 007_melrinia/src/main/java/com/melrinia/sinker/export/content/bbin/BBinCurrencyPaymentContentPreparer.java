/*
 * Adapts the shared currency payment preparer for this bank. Print settings are suppressed, and
 * the client block is rebuilt with INN and country details, while the address lines come from the
 * parent's appendAddress.
 */
package com.melrinia.sinker.export.content.bbin;

import com.melrinia.sinker.export.content.CurrencyPaymentBankContentPreparer;
import com.melrinia.document.DocumentContent;

import java.util.Map;

public class BBinCurrencyPaymentContentPreparer extends CurrencyPaymentBankContentPreparer {

    /**
     * Left empty, so this step adds no print setting entries to the map.
     */
    @Override
    protected void putPrintSettings(Map content) {
    }

    @Override
    protected String buildClientInfo(DocumentContent record) {
        StringBuilder sb = new StringBuilder();
        appendIfPresent(sb, null, record.getValueByName("CLN_NAME"), null);
        appendIfPresent(sb, " INN ", record.getValueByName("CLN_INN"), null);
        appendLineBreak(sb);
        appendIfPresent(sb, "Code Country: ", record.getValueByName("CLN_COUNTRY_CODE"), "\n");
        appendIfPresent(sb, "Country: ", record.getValueByName("CLN_COUNTRY"), null);
        appendLineBreak(sb);
        return appendAddress(record, sb, "CLN").toString();
    }
}
