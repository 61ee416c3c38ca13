/*
 * Supplies the currency payment's amount in words under VERBAL_AMOUNT_WITH_CURRENCY.
 * prepareContent reads AMOUNT and AMOUNT_CURRENCY from the document with false as the last flag.
 * prepareRecallContent reads the same keys from the content map with true.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class RncbCurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        content.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) document.get("AMOUNT"), (String) document.get("AMOUNT_CURRENCY"), false));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        // This path needs AMOUNT and AMOUNT_CURRENCY already in the content map, and the casts
        // throw ClassCastException if those entries hold other types.
        content.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(
                exportService, (BigDecimal) content.get("AMOUNT"), (String) content.get("AMOUNT_CURRENCY"), true));
    }
}
