/*
 * Masks the card number in the print data. The key is found through the document meta entry
 * "CARD_NUMBER", not a fixed key. Data stays unchanged when that entry or its value is missing.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfDocumentMeta;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class CardNumberPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        InfDocumentMeta meta = doc.getMeta();
        if(!meta.hasFieldNameByMeta("CARD_NUMBER")) return;
        String cardNumberFieldName = meta.getFieldNameByMeta("CARD_NUMBER");
        // The stored value is cast to String before masking, so it must be a String here.
        if(data.get(cardNumberFieldName) == null) return;
        data.put(cardNumberFieldName, Util.maskCardNumber((String) data.get(cardNumberFieldName)));
    }
}
