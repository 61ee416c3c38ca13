package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Adds the resale amount in words under one key for both normal and recall printing. Normal output
 * takes sum and currency from the document, and recall output takes them from the parameters map.
 */
public class CurrencyRsaleUserDataContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_RSALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("RSALE_SUM"),
                (String) document.get("RSALE_CURRENCY"),
                true));
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        // The recall call passes false for the flag that prepareContent passes as true, and uses
        // currencySum2Verbal instead of sumToVerbalByCurrency.
        parameters.put("VERBAL_RSALE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(service,
                (BigDecimal) parameters.get("RSALE_SUM"),
                (String) parameters.get("RSALE_CURRENCY"),
                false));
    }
}
