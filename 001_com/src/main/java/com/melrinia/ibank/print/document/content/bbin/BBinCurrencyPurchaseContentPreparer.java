/*
 * Prepares purchase text: the genitive name of the purchase currency and the purchase sum in
 * words. prepareContent uses one PURCHASE_CURRENCY value for both outputs. The recall path
 * rebuilds only the sum text, from params, and does not touch the genitive name.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class BBinCurrencyPurchaseContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        String currency = (String) dataDocument.get("PURCHASE_CURRENCY");
        String genitiveCurrencyName = Util.getGenitiveCurrencyName(exportService, currency);
        params.put("PURCHASE_CURRENCY_GENITIVE_NAME", genitiveCurrencyName);

        BigDecimal purchaseSum = (BigDecimal) dataDocument.get("PURCHASE_SUM");
        // Uses the same currency variable as the genitive name, so both outputs always describe
        // one currency.
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, purchaseSum, currency, false);
        params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", verbalAmount);
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Passes false as prepareContent does, so both paths write the same key in the same way
        // from different sources.
        BigDecimal purchaseSum = (BigDecimal) params.get("PURCHASE_SUM");
        String currency = (String) params.get("PURCHASE_CURRENCY");
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, purchaseSum, currency, false);
        params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", verbalAmount);
    }
}
