/*
 * Lists document kinds for statement export, each with a numeric code, a docType key and Russian
 * and English names. getOperationCode turns a textual code and a currency into one constant. The
 * code is trimmed, checked to be all digits, parsed and matched by number, and any failure falls
 * back to PAYMENT. For currencies other than "RUB", every result except BANK_ORDER becomes
 * MEMORIAL_ORDER.
 */
package com.melrinia.ibank.export;

import java.util.Locale;

public enum ExtractOperationCode {
    PAYMENT(
            1, 
            "payment",
            "Платежное поручение",
            "Payment"
        ),
    PAYMENT_REQUEST(
            2, 
            "payment_request",
            "Платежное требование",
            "Payment request"
        ),
    CASH_CHECK(
            3,
            "memorial_order",
            "Мемориальный ордер",
            "Memorial order"
        ),
    CASH_PAYMENT_DECLARATION(
            4,
            "cash_payment_declaration",
            "Объявление на взнос наличными",
            "Declaration on the cash payment"
        ),

    ENCASHED_CONTRACT(
            6,
            "encashed_contract",
            "Инкассовое поручение",
            "Collection Order"
        ),
    ACCREDITIV(
            8,
            "accreditiv",
            "Заявление на аккредитив",
            "Letter of Credit"
        ),
    MEMORIAL_ORDER(
            9,
            "memorial_order",
            "Мемориальный ордер",
            "Memorial order"
        ),
    PAYMENT_ORDER(
            16,
            "payment_order",
            "Платежный ордер",
            "Payment order"
        ),
    BANK_ORDER(
            17,
            "bank_order",
            "Банковский ордер",
            "Bank order"
        );
    
    private final int code;
    private final String docType;
    private final String ruName;
    private final String enName;
    
    ExtractOperationCode(int code, String docType, String ruName, String enName) {
        this.code = code;
        this.docType = docType;
        this.ruName = ruName;
        this.enName = enName;
    }
    
    public final int getCode() {
        return code;
    }
    
    /**
     * Pads to at least two digits: 6 gives "06", and 16 stays "16".
     */
    public final String getTwoDigitCode() {
        return String.format("%02d", code);
    }
    
    public final String getDocType() {
        return this.docType;
    }
    
    public final String getDescription(Locale locale) {
        // Only the language "en" selects the English name; country and variant are ignored.
        if ("en".equals(locale.getLanguage())) {
            return enName;
        } else {
            // default Russian
            return ruName;
        }
    }
    
    public final String getDescription() {
        return ruName;
    }
    
    public static ExtractOperationCode getOperationCode(String operCode, String currency) {
        final ExtractOperationCode result = getOperationCode(operCode);
        // A null currency also counts as non-RUB. For example, "1" with USD gives MEMORIAL_ORDER,
        // "17" with USD stays BANK_ORDER, and " 6 " with RUB gives ENCASHED_CONTRACT.
        if (result != BANK_ORDER && !"RUB".equals(currency)) {
            return MEMORIAL_ORDER;
        } else {
            return result;
        }
    }

    private static ExtractOperationCode getOperationCode(String operCode) {           
        if (operCode == null) {
            return PAYMENT;
        }
        operCode = operCode.trim();
        // Null, empty or non-digit codes give PAYMENT, so parseInt below sees only digits; a digit
        // string too large for int still makes it throw NumberFormatException.
        if (!isCodeValid(operCode)) {
            return PAYMENT;
        }
        final int code = Integer.parseInt(operCode);
        // Codes with no constant, such as 5 or 7, end in PAYMENT; the first constant with a
        // matching code wins.
        for (ExtractOperationCode extractCode : values()) {
            if (extractCode.getCode() == code) {
                return extractCode;
            }
        }
        return PAYMENT;
    }
    
    private static boolean isCodeValid(String code) {
        if (code.isEmpty()) {
            return false;
        }
        for (char ch : code.toCharArray()) {
            if (!Character.isDigit(ch)) {
                return false;
            }
        }
        return true;
    }
}
