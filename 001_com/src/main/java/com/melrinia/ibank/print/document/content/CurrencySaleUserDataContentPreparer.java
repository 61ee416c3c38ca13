package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Puts the sale amount in words, using the print locale, and an IS_EXPIRY_DATE flag. Recall
 * printing rebuilds the same verbal key from sum and currency already in the parameters map.
 */
public class CurrencySaleUserDataContentPreparer implements IUserDataContentPreparer {

    private static final String CONVERSION_TERM_MODE = "documents.currency_conversion.term_mode";

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("SALE_SUM"),
                (String) document.get("SALE_CURRENCY"),
                true,
                service.getPrintLocale()));

        parameters.put("IS_EXPIRY_DATE", isExpiryDate(service, parameters));
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(service,
                (BigDecimal) parameters.get("SALE_SUM"),
                (String) parameters.get("SALE_CURRENCY"),
                true));
    }

    /**
     * EXPERIENCE_DATE present in parameters gives true, and VALUE_DATE present gives false. With
     * neither, the term-mode system property must equal "expiry_date". These keys must be in
     * parameters before this runs, since the document is not consulted.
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
