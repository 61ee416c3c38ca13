/*
 * Puts verbal renderings of currency amounts, each with its currency, into the template data map
 * for currency sale forms. prepareContent spells out the total and four operation sums (forced
 * sale, sale, transfer and special), treating a missing sum as zero at scale 2 and a missing
 * currency as the total's currency. prepareRecallContent spells out only the total, reading
 * TOTAL_SUM and TOTAL_CURRENCY from the data map itself rather than from the document, so those
 * keys must already be there.
 */
package com.melrinia.ibank.print.document.content.rgb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных для форм продажи валюты.
 */
public class RgbCurrencyFsaleContentPreparer implements IUserDataContentPreparer {

    /**
     * The total goes through Util.currencySum2Verbal with no null defaults, while each part goes
     * through Util.sumToVerbalByCurrency after substituting defaults.
     */
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument,
                               Map<String, Object> additionalContentData) {
        // Валюта списания.
        String totalCurrency = (String) exportDocument.get("TOTAL_CURRENCY");

        // Нулевое значение с двумя знаками после запятой.
        BigDecimal zeroBigDecimal = BigDecimal.ZERO.setScale(2);

        // Сумма прописью с указанием валюты.
        String additionalField = Util.currencySum2Verbal(exportService, (BigDecimal)exportDocument.get("TOTAL_SUM"),
                totalCurrency, false);
        additionalContentData.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", additionalField);

        // Сумма для операции принудительной продажи прописью с указанием валюты.
        additionalField = Util.sumToVerbalByCurrency(exportService, exportDocument.get("FORCE_SALE_SUM") == null ?
                zeroBigDecimal : (BigDecimal)exportDocument.get("FORCE_SALE_SUM"),
                exportDocument.get("FORCE_SALE_CURRENCY") == null ? totalCurrency :
                        (String)exportDocument.get("FORCE_SALE_CURRENCY"), false);
        // For example, a document with no FORCE_SALE_SUM or FORCE_SALE_CURRENCY gets the verbal
        // form of 0.00 in TOTAL_CURRENCY here, not an empty field.
        additionalContentData.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY", additionalField);

        // Сумма для операции продажи валюты прописью с указанием валюты.
        additionalField = Util.sumToVerbalByCurrency(exportService, exportDocument.get("SALE_SUM") == null ?
                zeroBigDecimal : (BigDecimal)exportDocument.get("SALE_SUM"),
                exportDocument.get("SALE_CURRENCY") == null ? totalCurrency :
                        (String)exportDocument.get("SALE_CURRENCY"), false);
        // Same defaulting as the forced-sale line, applied to SALE_SUM and SALE_CURRENCY.
        additionalContentData.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", additionalField);

        // Сумма для операции перевода прописью с указанием валюты.
        additionalField = Util.sumToVerbalByCurrency(exportService, exportDocument.get("TRANSFER_SUM") == null ?
                zeroBigDecimal : (BigDecimal)exportDocument.get("TRANSFER_SUM"),
                exportDocument.get("TRANSFER_CURRENCY") == null ? totalCurrency :
                        (String)exportDocument.get("TRANSFER_CURRENCY"), false);
        // Same defaulting, applied to TRANSFER_SUM and TRANSFER_CURRENCY.
        additionalContentData.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", additionalField);

        // Сумма для специальной операции прописью с указанием валюты.
        additionalField = Util.sumToVerbalByCurrency(exportService, exportDocument.get("SPECIAL_SUM") == null ?
                zeroBigDecimal : (BigDecimal)exportDocument.get("SPECIAL_SUM"),
                exportDocument.get("SPECIAL_CURRENCY") == null ? totalCurrency :
                        (String)exportDocument.get("SPECIAL_CURRENCY"), false);
        // Same defaulting, applied to SPECIAL_SUM and SPECIAL_CURRENCY.
        additionalContentData.put("VERBAL_SPECIAL_AMOUNT_WITH_CURRENCY", additionalField);
    }

    /**
     * Works only on the data map; the export document is not read.
     */
    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument,
                               Map<String, Object> additionalContentData) {
        // Сумма прописью с указанием валюты.
        String totalCurrency = (String) additionalContentData.get("TOTAL_CURRENCY");
        String additionalField = Util.currencySum2Verbal(exportService, (BigDecimal) additionalContentData.get("TOTAL_SUM"),
                totalCurrency, false);
        // The result goes back into the same map the inputs were read from.
        additionalContentData.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", additionalField);
    }
}
