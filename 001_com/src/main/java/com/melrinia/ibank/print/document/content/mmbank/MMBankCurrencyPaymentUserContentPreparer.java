/*
 * Adds one verbal amount entry to the user-data map for a currency payment order. prepareContent
 * takes AMOUNT and AMOUNT_CURRENCY from the document, while prepareRecallContent takes the same
 * keys from the map and passes true instead of false.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных для документов «Платежное поручение» в
 * шаблонах ИБ для печати.
 */
public class MMBankCurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService channel, InfExportDocument document, Map<String, Object> userDataMap) {
        userDataMap.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
                (BigDecimal) document.get("AMOUNT"), (String) document.get("AMOUNT_CURRENCY"), false));
    }

    @Override
    public void prepareRecallContent(IExportService channel, InfExportDocument document,
                                     Map<String, Object> userDataMap) {
        // The map must already hold AMOUNT as a BigDecimal and AMOUNT_CURRENCY as a String, or the
        // casts fail.
        userDataMap.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
                (BigDecimal) userDataMap.get("AMOUNT"), (String) userDataMap.get("AMOUNT_CURRENCY"), true));
    }

}
