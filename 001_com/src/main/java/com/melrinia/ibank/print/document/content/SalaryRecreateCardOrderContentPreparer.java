/*
 * Prepares a card reissue order for printing by masking the card number as the overdraft preparer
 * does and turning the commission payer flag into text.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class SalaryRecreateCardOrderContentPreparer implements IUserDataContentPreparer {
     private static final Integer DIGITS_FROM_BEGIN = 0;
     private static final Integer DIGITS_FROM_END = 4;
     private static final Integer MIN_CARD_LENGTH = 5;

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> data) {


        // номер карты
        String cardNumber;
        // Raw map lookup with a cast, so a CARD_NUMBER that is not a String throws
        // ClassCastException; a null value skips masking.
        if ((cardNumber = (String) document.get("CARD_NUMBER")) != null){
            boolean printFull = service.isBankEmployer();
            // замаскировать номер карты
            String maskedCardNumber = Util.maskCardNumber(cardNumber,DIGITS_FROM_BEGIN, printFull?cardNumber.length(): DIGITS_FROM_END,MIN_CARD_LENGTH);
            data.put("CARD_NUMBER", maskedCardNumber);
        }

        // способ списания комиссии как текст
        Boolean commissionType;
        // True prints as the employee paying the commission and false as the employer; a missing
        // flag leaves COMISSION_TYPE out of the data.
        if ((commissionType = (Boolean) document.get("COMISSION_TYPE")) != null){

            data.put("COMISSION_TYPE",commissionType?"Сотрудник":"Работодатель");
        }
    }
}
