/*
 * Puts the cash sum in words, with its currency, into userData under
 * VERBAL_CASH_AMOUNT_WITH_CURRENCY. prepareContent takes CASH_SUM and CURRENCY from the export
 * document, while prepareRecallContent takes the same keys from userData. Both pass true as the
 * last argument, so the two differ only in where the values come from.
 */
package com.melrinia.ibank.print.document.content.zenit;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class ZenitCashRequestUserContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        userData.put("VERBAL_CASH_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) exportDocument.get("CASH_SUM"), (String) exportDocument.get("CURRENCY"),
                        true));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // CASH_SUM must already be a BigDecimal in userData, or the cast throws
        // ClassCastException.
        userData.put("VERBAL_CASH_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get("CASH_SUM"), (String) userData.get("CURRENCY"),
                        true));
    }
}
