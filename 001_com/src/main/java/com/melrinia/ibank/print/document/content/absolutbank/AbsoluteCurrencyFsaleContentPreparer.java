/*
 * Writes four sums of the document in words with their currencies: total, forced-sale, sale and
 * transfer. Each sum and currency pair is read by key and passed to Util.sumToVerbalByCurrency
 * with true. The result is stored under a matching key ending in _WITH_CURRENCY. The recall path
 * renders only the total, and reads it from params.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class AbsoluteCurrencyFsaleContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Each sum key must hold a BigDecimal and each currency key a String, or null. Any other
        // type makes the cast throw ClassCastException, and entries already put stay in params.
        BigDecimal totalSum = (BigDecimal) dataDocument.get("TOTAL_SUM");
        String totalCurrency = (String) dataDocument.get("TOTAL_CURRENCY");
        params.put("TOTAL_SUM_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, totalSum, totalCurrency, true));

        BigDecimal forceSaleSum = (BigDecimal) dataDocument.get("FORCE_SALE_SUM");
        String forceSaleCurrency = (String) dataDocument.get("FORCE_SALE_CURRENCY");
        params.put("FORCE_SALE_SUM_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, forceSaleSum, forceSaleCurrency, true));

        BigDecimal saleSum = (BigDecimal) dataDocument.get("SALE_SUM");
        String saleCurrency = (String) dataDocument.get("SALE_CURRENCY");
        params.put("SALE_SUM_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, saleSum, saleCurrency, true));

        BigDecimal transferSum = (BigDecimal) dataDocument.get("TRANSFER_SUM");
        String transferCurrency = (String) dataDocument.get("TRANSFER_CURRENCY");
        params.put("TRANSFER_SUM_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, transferSum, transferCurrency, true));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Reads TOTAL_SUM from params, not the document. It writes
        // VERBAL_TOTAL_AMOUNT_WITH_CURRENCY, a different key from the TOTAL_SUM_WITH_CURRENCY that
        // prepareContent sets.
        BigDecimal totalSum = (BigDecimal) params.get("TOTAL_SUM");
        String totalCurrency = (String) params.get("TOTAL_CURRENCY");
        params.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, totalSum, totalCurrency, true));
    }
}
