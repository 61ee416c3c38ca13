/*
 * Formats the forced-sale document's four amounts in words with their currencies: forced sale,
 * sale, special and transfer. Each uses the same formatter with flag true. The recall variant
 * formats only TOTAL_SUM with TOTAL_CURRENCY.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyFsaleUserDataContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) doc.get("FORCE_SALE_SUM"), (String) doc.get("FORCE_SALE_CURRENCY"), true));
        data.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("SALE_SUM"),
                (String) doc.get("SALE_CURRENCY"), true));
        data.put("VERBAL_SPECIAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("SPECIAL_SUM"),
                (String) doc.get("SPECIAL_CURRENCY"), true));
        data.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("TRANSFER_SUM"),
                (String) doc.get("TRANSFER_CURRENCY"), true));
    }

    /**
     * Reads from data rather than the document, so TOTAL_SUM and TOTAL_CURRENCY must already be in
     * data. TOTAL_SUM must be a BigDecimal or null for the cast to succeed.
     */
    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) data.get("TOTAL_SUM"),
                (String) data.get("TOTAL_CURRENCY"), true));
    }
}
