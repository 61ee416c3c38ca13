/*
 * Fills print data for an online-rate conversion: a fixed title, the purchase and sale amounts in
 * words with their currencies, and both currency codes. The amounts come from PURCHASE_AMOUNT and
 * SALE_AMOUNT, with flag true.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyConvertOnlineContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        // The fixed title replaces any DOC_NAME already in data.
        data.put("DOC_NAME", "Конверсионная операция по on-line курсу");
        data.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("PURCHASE_AMOUNT"),
                (String) doc.get("PURCHASE_CURRENCY"), true));
        data.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("SALE_AMOUNT"),
                (String) doc.get("SALE_CURRENCY"), true));
        data.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) doc.get("PURCHASE_CURRENCY")));
        data.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) doc.get("SALE_CURRENCY")));
    }

}
