/*
 * Adds conversion amounts in words, currency codes and an IS_EXPIRY_DATE flag to the print data.
 * The verbal amounts are formatted in the service's print locale. The recall variant rewrites only
 * the two verbal amounts, using sums already in data and no locale argument.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyConvertUserDataContentPreparer implements IUserDataContentPreparer {
    /**
     * System property whose value "expiry_date" makes IS_EXPIRY_DATE true when data holds neither
     * date.
     */
    private static final String CONVERSION_TERM_MODE = "documents.currency_conversion.term_mode";


    @Override
    public void prepareContent(IExportService service, InfExportDocument exportDoc, Map<String, Object> data) {
        data.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) exportDoc.get("PURCHASE_SUM"),
                (String) exportDoc.get("PURCHASE_CURRENCY"), true, service.getPrintLocale()));
        data.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) exportDoc.get("SALE_SUM"),
                (String) exportDoc.get("SALE_CURRENCY"), true, service.getPrintLocale()));
        data.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) exportDoc.get("PURCHASE_CURRENCY")));
        data.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) exportDoc.get("SALE_CURRENCY")));
        // This check reads EXPERIENCE_DATE and VALUE_DATE from data, not the document, so those
        // fields must already be copied into data.
        data.put("IS_EXPIRY_DATE", isExpiryDate(service, data));
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) data.get("SALE_SUM"),
                (String) data.get("SALE_CURRENCY"), true));
        data.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) data.get("PURCHASE_SUM"), (String) data.get("PURCHASE_CURRENCY"), true));
    }

    /**
     * EXPERIENCE_DATE set gives true. Otherwise VALUE_DATE set gives false. Otherwise the system
     * property decides, so both dates null with the property "expiry_date" gives true.
     */
    private boolean isExpiryDate(IExportService service, Map<String, Object> data) {
        if (data.get("EXPERIENCE_DATE") != null) return true;
        if (data.get("VALUE_DATE") != null) return false;
        return "expiry_date".equals(service.getSystemProperty(CONVERSION_TERM_MODE));
    }
}
