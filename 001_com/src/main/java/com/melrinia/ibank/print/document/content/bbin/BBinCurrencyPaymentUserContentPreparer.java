/*
 * Adds the payment amount in words with its currency. Both paths call Util.sumToVerbalByCurrency
 * with true and fill VERBAL_AMOUNT_WITH_CURRENCY. They differ only in source: prepareContent reads
 * AMOUNT and AMOUNT_CURRENCY from the document, and prepareRecallContent reads them from params,
 * so they must be put there first.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class BBinCurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        BigDecimal totalSum = (BigDecimal) dataDocument.get("AMOUNT");
        String currency = (String) dataDocument.get("AMOUNT_CURRENCY");
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, totalSum, currency, true);
        params.put("VERBAL_AMOUNT_WITH_CURRENCY", verbalAmount);
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // A missing key yields null, which is passed on to Util unchecked.
        BigDecimal totalSum = (BigDecimal) params.get("AMOUNT");
        String currency = (String) params.get("AMOUNT_CURRENCY");
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, totalSum, currency, true);
        params.put("VERBAL_AMOUNT_WITH_CURRENCY", verbalAmount);
    }
}
