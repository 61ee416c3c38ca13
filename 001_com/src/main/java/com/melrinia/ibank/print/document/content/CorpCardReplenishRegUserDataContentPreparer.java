/*
 * Writes the replenishment AMOUNT in words with its currency under VERBAL_AMOUNT_WITH_CURRENCY.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CorpCardReplenishRegUserDataContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        String currency = (String) doc.get("AMOUNT_CURRENCY");
        // An AMOUNT_CURRENCY of exactly "RUB" uses the ruble formatter with flag false and the raw
        // AMOUNT. Any other code, including null, uses the currency formatter with flag true and a
        // BigDecimal cast.
        data.put("VERBAL_AMOUNT_WITH_CURRENCY", "RUB".equals(currency) ? Util.rurSum2Verbal(doc.get("AMOUNT"), false) :
                Util.currencySum2Verbal(service, (BigDecimal) doc.get("AMOUNT"), currency, true));
    }
}
