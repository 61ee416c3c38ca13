package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Puts the purchase amount in words, in the print locale, and a flag that chooses between
 * expiry-date and value-date terms. The recall variant reads sum and currency from the parameters
 * map and uses a different verbal helper.
 */
public class CurrencyPurchaseUserDataContentPreparer implements IUserDataContentPreparer {

    private static final String CONVERSION_TERM_MODE = "documents.currency_conversion.term_mode";

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("PURCHASE_SUM"),
                (String) document.get("PURCHASE_CURRENCY"),
                true,
                service.getPrintLocale()));

        parameters.put("IS_EXPIRY_DATE", isExpiryDate(service, parameters));
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(service,
                (BigDecimal) parameters.get("PURCHASE_SUM"),
                (String) parameters.get("PURCHASE_CURRENCY"),
                true));
    }

    /**
     * Reads the parameters map, so the date keys must already be in it. A set EXPERIENCE_DATE
     * gives true; otherwise a set VALUE_DATE gives false; otherwise the result is true only when
     * the term-mode property equals "expiry_date".
     */
    private boolean isExpiryDate(IExportService service, Map<String, Object> parameters) {
        if (parameters.get("EXPERIENCE_DATE") != null) {
            return true;
        }
        if (parameters.get("VALUE_DATE") != null) {
            return false;
        }
        return "expiry_date".equals(service.getSystemProperty(CONVERSION_TERM_MODE));
    }
}
