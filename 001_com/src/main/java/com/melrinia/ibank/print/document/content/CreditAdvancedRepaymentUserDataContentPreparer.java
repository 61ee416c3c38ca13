/*
 * Writes the repayment AMOUNT in words with the document CURRENCY under
 * VERBAL_AMOUNT_WITH_CURRENCY. It uses the shared currency-based formatter with flag true.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CreditAdvancedRepaymentUserDataContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("AMOUNT"),
                (String) doc.get("CURRENCY"), true));
    }
}
