/*
 * Fills print parameters for a currency purchase: two rate-kind flags and the purchase sum in
 * words. prepareContent reads from the document and writes VERBAL_PURCHASE_SUM with the last
 * argument false. prepareRecallContent reads sum and currency from params and writes
 * VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY with true.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.AbsolutCurrencyRateKind;

import java.math.BigDecimal;
import java.util.Map;

public class AbsolutCurrencyPurchaseContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        String rate = dataDocument.getValueByName("PURCHASE_RATE_KIND");

        AbsolutCurrencyRateKind rateKind = AbsolutCurrencyRateKind.getRateKindByValue(rate);
        // The flags compare the enum constants by identity. A rate kind other than THIS_DAY or
        // NEXT_DAY, or a null result, sets both to false, and they can never both be true.
        params.put("IS_THIS_DAY_RATE_KIND", AbsolutCurrencyRateKind.THIS_DAY == rateKind);
        params.put("IS_NEXT_DAY_RATE_KIND", AbsolutCurrencyRateKind.NEXT_DAY == rateKind);

        BigDecimal purchaseSum = (BigDecimal) dataDocument.get("PURCHASE_SUM");
        String purchaseCurrency = (String) dataDocument.get("PURCHASE_CURRENCY");

        params.put("VERBAL_PURCHASE_SUM", Util.currencySum2Verbal(exportService, purchaseSum, purchaseCurrency, false));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        BigDecimal purchaseSum = (BigDecimal) params.get("PURCHASE_SUM");
        String purchaseCurrency = (String) params.get("PURCHASE_CURRENCY");
        params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(exportService, purchaseSum, purchaseCurrency, true));
    }
}
