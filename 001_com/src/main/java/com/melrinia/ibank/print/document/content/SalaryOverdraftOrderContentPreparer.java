/*
 * Masks the CARD_NUMBER value for printing and writes it back under the same key; a document
 * without a card number adds nothing.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class SalaryOverdraftOrderContentPreparer implements IUserDataContentPreparer {
    private static final Integer DIGITS_FROM_BEGIN = 0;
    private static final Integer DIGITS_FROM_END = 4;
    private static final Integer MIN_CARD_LENGTH = 5;

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> data) {
        String cardNumber = document.getValueByName("CARD_NUMBER");

        if (cardNumber != null) {
            // A bank employee passes the whole card length as the trailing-digit count and anyone
            // else passes four, while the leading count stays zero.
            boolean printFullInfo = service.isBankEmployer();
            String maskedCardNumber = Util.maskCardNumber(cardNumber, DIGITS_FROM_BEGIN,
                    printFullInfo ? cardNumber.length() : DIGITS_FROM_END, MIN_CARD_LENGTH);
            data.put("CARD_NUMBER", maskedCardNumber);
        }
    }
}
