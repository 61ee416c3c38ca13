/*
 * Sale counterpart of the purchase preparer: it sets rate-kind flags from SALE_RATE_KIND and
 * writes SALE_SUM in words. prepareContent writes VERBAL_SALE_SUM with false. The recall path
 * takes sum and currency from params and writes VERBAL_SALE_AMOUNT_WITH_CURRENCY with true.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.AbsolutCurrencyRateKind;

import java.math.BigDecimal;
import java.util.Map;

public class AbsolutCurrencySaleContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        String rate = dataDocument.getValueByName("SALE_RATE_KIND");

        AbsolutCurrencyRateKind rateKind = AbsolutCurrencyRateKind.getRateKindByValue(rate);
        // Compared with == against the constants, so a null or any other kind leaves both flags
        // false, and at most one is true.
        params.put("IS_THIS_DAY_RATE_KIND", AbsolutCurrencyRateKind.THIS_DAY == rateKind);
        params.put("IS_NEXT_DAY_RATE_KIND", AbsolutCurrencyRateKind.NEXT_DAY == rateKind);

        // SALE_SUM must hold a BigDecimal or null, or the cast throws ClassCastException.
        BigDecimal saleSum = (BigDecimal) dataDocument.get("SALE_SUM");
        String saleCurrency = (String) dataDocument.get("SALE_CURRENCY");
        params.put("VERBAL_SALE_SUM", Util.currencySum2Verbal(exportService, saleSum, saleCurrency, false));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        BigDecimal saleSum = (BigDecimal) params.get("SALE_SUM");
        String saleCurrency = (String) params.get("SALE_CURRENCY");
        params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(exportService, saleSum, saleCurrency, true));
    }
}
