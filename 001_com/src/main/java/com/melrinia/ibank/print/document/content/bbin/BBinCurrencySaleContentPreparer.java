/*
 * Prepares sale text: the genitive name of SALE_CURRENCY and the sale sum in words, made by
 * Util.sumToVerbalByCurrency with false. The recall path rebuilds only
 * VERBAL_SALE_AMOUNT_WITH_CURRENCY, under the same key, from SALE_SUM and SALE_CURRENCY already in
 * params.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class BBinCurrencySaleContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // One currency value feeds both outputs, so the genitive name and the amount words always
        // refer to the same currency.
        String currency = (String) dataDocument.get("SALE_CURRENCY");
        String genitiveCurrencyName = Util.getGenitiveCurrencyName(exportService, currency);
        params.put("SALE_CURRENCY_GENITIVE_NAME", genitiveCurrencyName);

        BigDecimal saleSum = (BigDecimal) dataDocument.get("SALE_SUM");
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, saleSum, currency, false);
        params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", verbalAmount);
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Reads from params, not the document, and a missing key passes null on to Util.
        BigDecimal fsaleSum = (BigDecimal) params.get("SALE_SUM");
        String currency = (String) params.get("SALE_CURRENCY");
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, fsaleSum, currency, false);
        params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", verbalAmount);
    }
}
