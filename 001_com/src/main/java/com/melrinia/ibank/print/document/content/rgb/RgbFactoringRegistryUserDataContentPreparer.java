/*
 * Adds two verbal amounts with their currencies to the template data for a factoring registry
 * form: the total over operations and the funding sum. Each pairs a sum key with its own currency
 * key from the export document, and no defaults are applied.
 */
package com.melrinia.ibank.print.document.content.rgb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик пользовательских данных для реестра факторинга.
 */
public class RgbFactoringRegistryUserDataContentPreparer implements IUserDataContentPreparer {

    /**
     * Only prepareContent is defined here; both results go under separate keys, so neither
     * overwrites the other.
     */
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> additionalContentData) {
        // Сумма по операциям прописью с указанием валюты.
        String additionalField = Util.sumToVerbalByCurrency(exportService, (BigDecimal) exportDocument.get("OPERS_AMOUNT"),
                (String) exportDocument.get("OPERS_CURRENCY"), false);
        additionalContentData.put("VERBAL_AMOUNT_WITH_CURRENCY_FOR_OPERS", additionalField);

        // Сумма финансирования прописью с указанием валюты.
        additionalField = Util.sumToVerbalByCurrency(exportService, (BigDecimal) exportDocument.get("FUNDING_AMOUNT"),
                (String) exportDocument.get("FUNDING_CURRENCY"), false);
        // The funding text uses FUNDING_CURRENCY, which may differ from OPERS_CURRENCY.
        additionalContentData.put("VERBAL_AMOUNT_WITH_CURRENCY_FOR_FUNDING", additionalField);
    }
}
