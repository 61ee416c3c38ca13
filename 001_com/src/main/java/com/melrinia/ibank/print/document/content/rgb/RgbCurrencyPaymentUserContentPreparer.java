/*
 * Adds the payment amount, spelled out in words with its currency, to the template data.
 * prepareContent reads AMOUNT and AMOUNT_CURRENCY from the export document. prepareRecallContent
 * reads the same keys from the data map, so they must be placed there first.
 */
package com.melrinia.ibank.print.document.content.rgb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных для платежей.
 */
public class RgbCurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {

    /**
     * Both methods call Util.sumToVerbalByCurrency with the last argument set to true, unlike the
     * currency sale preparer.
     */
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument,
                               Map<String, Object> additionalContentData) {
        // Сумма платежа прописью с указанием валюты.
        String additionalField = Util.sumToVerbalByCurrency(exportService, (BigDecimal)exportDocument.get("AMOUNT"),
                (String)exportDocument.get("AMOUNT_CURRENCY"), true);
        additionalContentData.put("VERBAL_AMOUNT_WITH_CURRENCY", additionalField);
    }

    /**
     * No null defaults are applied, so AMOUNT is passed as it stands in the map.
     */
    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument,
                               Map<String, Object> additionalContentData) {
        // Сумма платежа прописью с указанием валюты.
        String additionalField = Util.sumToVerbalByCurrency(exportService, (BigDecimal) additionalContentData.get("AMOUNT"),
                (String) additionalContentData.get("AMOUNT_CURRENCY"), true);
        additionalContentData.put("VERBAL_AMOUNT_WITH_CURRENCY", additionalField);
    }
}
