/*
 * Renders five sum and currency pairs from the document in words: notification, forced-sale, sale,
 * transfer and transfer take-out. Each pair is read by key, converted by
 * Util.sumToVerbalByCurrency with false and stored under its own key. verbalAmount is reused as
 * scratch between pairs. The recall path renders only the notification sum, reads it from params
 * and converts it with Util.currencySum2Verbal instead.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class BBinCurrencyTransitTransferContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Pairs are processed in this order. A ClassCastException on any key ends the method, and
        // entries from earlier pairs are already in params.
        BigDecimal notificationSum = (BigDecimal) dataDocument.get("NOTIFICATION_SUM");
        String notificationCurrency = (String) dataDocument.get("NOTIFICATION_CURRENCY");
        String verbalAmount = Util.sumToVerbalByCurrency(exportService, notificationSum, notificationCurrency, false);
        params.put("VERBAL_NOTIFICATION_AMOUNT_WITH_CURRENCY", verbalAmount);

        BigDecimal forceSaleSum = (BigDecimal) dataDocument.get("FORCE_SALE_SUM");
        String forceSaleCurrency = (String) dataDocument.get("FORCE_SALE_CURRENCY");
        verbalAmount = Util.sumToVerbalByCurrency(exportService, forceSaleSum, forceSaleCurrency, false);
        params.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY", verbalAmount);

        BigDecimal saleSum = (BigDecimal) dataDocument.get("SALE_SUM");
        String saleCurrency = (String) dataDocument.get("SALE_CURRENCY");
        verbalAmount = Util.sumToVerbalByCurrency(exportService, saleSum, saleCurrency, false);
        params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", verbalAmount);

        BigDecimal transferSum = (BigDecimal) dataDocument.get("TRANSFER_SUM");
        String transferCurrency = (String) dataDocument.get("TRANSFER_CURRENCY");
        verbalAmount = Util.sumToVerbalByCurrency(exportService, transferSum, transferCurrency, false);
        params.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", verbalAmount);

        BigDecimal transferSumTakeOut = (BigDecimal) dataDocument.get("TRANSFER_SUM_TAKEOUT");
        String transferCurrencyTakeOut = (String) dataDocument.get("TRANSFER_CURRENCY_TAKEOUT");
        // The output key is TRANSFER_SUM_TAKEOUT_AMOUNT_WITH_CURRENCY, which lacks the VERBAL_
        // prefix of the other four keys, so a template must use that exact name.
        verbalAmount = Util.sumToVerbalByCurrency(exportService, transferSumTakeOut, transferCurrencyTakeOut, false);
        params.put("TRANSFER_SUM_TAKEOUT_AMOUNT_WITH_CURRENCY", verbalAmount);
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        BigDecimal notificationSum = (BigDecimal) params.get("NOTIFICATION_SUM");
        String notificationCurrency = (String) params.get("NOTIFICATION_CURRENCY");
        // Writes the same key as prepareContent, but the text comes from currencySum2Verbal
        // instead of sumToVerbalByCurrency.
        String verbalAmount = Util.currencySum2Verbal(exportService, notificationSum, notificationCurrency, false);
        params.put("VERBAL_NOTIFICATION_AMOUNT_WITH_CURRENCY", verbalAmount);
    }
}
