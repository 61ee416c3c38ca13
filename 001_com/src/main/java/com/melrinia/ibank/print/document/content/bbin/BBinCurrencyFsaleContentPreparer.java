/*
 * Renders five sums of the document in words: total, sale, transfer, special and forced-sale. Each
 * pair goes through Util.sumToVerbalByCurrency with false and is stored under
 * VERBAL_<name>_AMOUNT_WITH_CURRENCY. The recall path recomputes only the total, from params,
 * under the same key as prepareContent.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class BBinCurrencyFsaleContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Pairs are read in this fixed order. If a sum key holds a non-BigDecimal, or a currency
        // key a non-String, the cast throws ClassCastException. Any pairs already put stay in
        // params, and later pairs are not added.
        BigDecimal totalSum = (BigDecimal) dataDocument.get("TOTAL_SUM");
        String totalCur = (String) dataDocument.get("TOTAL_CURRENCY");
        params.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, totalSum, totalCur, false));

        BigDecimal saleSum = (BigDecimal) dataDocument.get("SALE_SUM");
        String saleCur = (String) dataDocument.get("SALE_CURRENCY");
        params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, saleSum, saleCur, false));

        BigDecimal transferSum = (BigDecimal) dataDocument.get("TRANSFER_SUM");
        String transferCur = (String) dataDocument.get("TRANSFER_CURRENCY");
        params.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, transferSum, transferCur, false));

        BigDecimal specialSum = (BigDecimal) dataDocument.get("SPECIAL_SUM");
        String specialCur = (String) dataDocument.get("SPECIAL_CURRENCY");
        params.put("VERBAL_SPECIAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, specialSum, specialCur, false));

        BigDecimal forceSaleSum = (BigDecimal) dataDocument.get("FORCE_SALE_SUM");
        String forceSaleCur = (String) dataDocument.get("FORCE_SALE_CURRENCY");
        params.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, forceSaleSum, forceSaleCur, false));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        // Takes TOTAL_SUM and TOTAL_CURRENCY that are already stored in params instead of reading
        // the document, and passes false as prepareContent does.
        BigDecimal totalSum = (BigDecimal) params.get("TOTAL_SUM");
        String tatalCur = (String) params.get("TOTAL_CURRENCY");
        params.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(exportService, totalSum, tatalCur, false));
    }
}
