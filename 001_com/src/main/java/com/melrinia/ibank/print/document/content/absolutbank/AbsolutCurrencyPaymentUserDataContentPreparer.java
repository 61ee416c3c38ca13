/*
 * Adds the payment amount written out in words with its currency. prepareContent reads it from the
 * document, and prepareRecallContent reads it from values already held in params.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class AbsolutCurrencyPaymentUserDataContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        BigDecimal totalSum = (BigDecimal) dataDocument.get("AMOUNT");
        String currency = (String) dataDocument.get("AMOUNT_CURRENCY");
        params.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.currency2Verbal(exportService, totalSum, currency));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Both paths fill VERBAL_AMOUNT_WITH_CURRENCY. This one reads AMOUNT and AMOUNT_CURRENCY
        // from params and calls Util.sumToVerbalByCurrency, not currency2Verbal.
        BigDecimal totalSum = (BigDecimal) params.get("AMOUNT");
        String currency = (String) params.get("AMOUNT_CURRENCY");
        params.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, totalSum, currency, true));
    }
}
