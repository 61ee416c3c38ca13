/*
 * Fills userData with verbal amounts for five amount/currency pairs of a transit currency transfer
 * document, each read on its own from the export document. The first two pairs go through
 * Util.currencySum2Verbal and the last three through Util.sumToVerbalByCurrency.
 * prepareRecallContent renders only the notification pair, from userData, under a different key,
 * and passes false instead of true.
 */
package com.melrinia.ibank.print.document.content.zenit;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class ZenitCurrencyTransitTransferUserContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // The currency key is read as "COMMITENT_CURRENCY", spelled with one T unlike the amount
        // key. Both must match the document field names exactly.
        userData.put("VERBAL_COMMITTENT_TRANSFER_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) exportDocument.get("COMMITTENT_TRANSFER_AMOUNT"), (String) exportDocument.get("COMMITENT_CURRENCY"),
                        true));
        userData.put("VERBAL_RETURN_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) exportDocument.get("RETURN_AMOUNT"), (String) exportDocument.get("RETURN_CURRENCY"),
                        true));
        // From here on, Util.sumToVerbalByCurrency is used instead of currencySum2Verbal, with the
        // same argument order.
        userData.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(exportService,
                        (BigDecimal) exportDocument.get("SALE_SUM"),
                        (String) exportDocument.get("SALE_CURRENCY"),
                        true));
        userData.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(exportService,
                        (BigDecimal) exportDocument.get("TRANSFER_SUM"),
                        (String) exportDocument.get("TRANSFER_CURRENCY"),
                        true));
        userData.put("VERBAL_NOTIFICATION_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(exportService,
                        (BigDecimal) exportDocument.get("NOTIFICATION_SUM"),
                        (String) exportDocument.get("NOTIFICATION_CURRENCY"),
                        true));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // The key VERBAL_NOTIFICATION_SALE_AMOUNT_WITH_CURRENCY differs from the one
        // prepareContent writes, so in a shared map this does not overwrite the earlier
        // notification text. NOTIFICATION_SUM must already be a BigDecimal in userData.
        userData.put("VERBAL_NOTIFICATION_SALE_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get("NOTIFICATION_SUM"), (String) userData.get("NOTIFICATION_CURRENCY"),
                        false));
    }
}
