/*
 * Exports the alphabetic currency codes of both sides of a currency buy/sale requirement, plus one
 * amount in words. Whether SALE_CURR_AMOUNT is present decides which side's amount and currency
 * are rendered. prepareContent reads from the export document; prepareRecallContent repeats the
 * choice from userData and converts the currency code itself.
 */
package com.melrinia.ibank.print.document.content.zenit;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class ZenitCurrencyBuySaleRequirementUserContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // The document holds currency codes that exportService converts to alphabetic ones. The
        // alphabetic code is what currencySum2Verbal receives below.
        String saleCurrencyIsoCode = exportService.getAlphabeticCurrencyCode((String) exportDocument.get("SALE_CURR_CODE"));
        String buyCurrencyIsoCode = exportService.getAlphabeticCurrencyCode((String) exportDocument.get("BUY_CURR_CODE"));

        // Для шаблона он неизвестен
        userData.put("ISO_CODE_SALE_CURR", saleCurrencyIsoCode);
        userData.put("ISO_CODE_BUY_CURR", buyCurrencyIsoCode);

        // The sale side wins whenever its amount is present. If SALE_CURR_AMOUNT is null,
        // BUY_CURR_AMOUNT is rendered with the buy-side code.
        boolean awaitSale = exportDocument.get("SALE_CURR_AMOUNT") != null;
        userData.put("VERBAL_CURR_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) exportDocument.get(awaitSale ? "SALE_CURR_AMOUNT" : "BUY_CURR_AMOUNT"),
                        awaitSale ? saleCurrencyIsoCode : buyCurrencyIsoCode,
                        true));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // This applies the same sale-first rule to the userData values, converting the chosen
        // side's code with exportService before rendering.
        boolean awaitSale = userData.get("SALE_CURR_AMOUNT") != null;
        userData.put("VERBAL_CURR_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get(awaitSale ? "SALE_CURR_AMOUNT" : "BUY_CURR_AMOUNT"),
                        exportService.getAlphabeticCurrencyCode((String) userData.get(awaitSale ? "SALE_CURR_CODE" : "BUY_CURR_CODE")),
                        true));
    }
}
