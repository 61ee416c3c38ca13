/*
 * Prepares text for RSALE fields: the genitive currency name and the sum in words. Both paths use
 * Util.currencySum2Verbal with false, while the other BBin sale and purchase preparers use
 * sumToVerbalByCurrency. The recall path reads RSALE_SUM and RSALE_CURRENCY from params and writes
 * the same key as prepareContent.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class BBinCurrencyRsaleContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        String currency = (String) dataDocument.get("RSALE_CURRENCY");
        // The currency is read once and reused for both the genitive name and the sum text.
        String genitiveCurrencyName = Util.getGenitiveCurrencyName(exportService, currency);
        params.put("RSALE_CURRENCY_GENITIVE_NAME", genitiveCurrencyName);

        BigDecimal rsaleSum = (BigDecimal) dataDocument.get("RSALE_SUM");
        String verbalAmount = Util.currencySum2Verbal(exportService, rsaleSum, currency, false);
        params.put("VERBAL_RSALE_AMOUNT_WITH_CURRENCY", verbalAmount);
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // fsaleSum holds RSALE_SUM here. Only the sum text is rebuilt, not the genitive name.
        BigDecimal fsaleSum = (BigDecimal) params.get("RSALE_SUM");
        String currency = (String) params.get("RSALE_CURRENCY");
        String verbalAmount = Util.currencySum2Verbal(exportService, fsaleSum, currency, false);
        params.put("VERBAL_RSALE_AMOUNT_WITH_CURRENCY", verbalAmount);
    }
}
