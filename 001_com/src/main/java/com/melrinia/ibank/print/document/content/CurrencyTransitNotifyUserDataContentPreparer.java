package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Adds the notification amount in words, built from the document's AMOUNT and AMOUNT_CURRENCY. It
 * keeps the interface's empty default for recall printing, so recall adds nothing.
 */
public class CurrencyTransitNotifyUserDataContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("AMOUNT"),
                (String) document.get("AMOUNT_CURRENCY"),
                true));
    }
}
