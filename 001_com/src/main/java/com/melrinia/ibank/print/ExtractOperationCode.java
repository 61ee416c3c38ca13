/*
 * Maps a numeric operation code string from a client document to a document kind with Russian and
 * English descriptions. getOperationCode validates and parses the string, falling back to PAYMENT
 * when it cannot resolve it. It then swaps the result for MEMORIAL_ORDER for any currency other
 * than RUB, unless the result is BANK_ORDER.
 */
package com.melrinia.ibank.print;

import java.util.Locale;

public enum ExtractOperationCode {

    /**
     * Платежное поручение
     */
    PAYMENT(1, "payment", "Платежное поручение", "Payment"),
    /**
     * Платежное требование
     */
    PAYMENT_REQUEST(2, "payment_request", "Платежное требование", "Payment request"),
    CASH_CHECK(3, "memorial_order", "Мемориальный ордер", "Memorial order"),
    /**
     * Объявление на взнос наличными
     */
    CASH_PAYMENT_DECLARATION(4, "cash_payment_declaration", "Объявление на взнос наличными", "Declaration on the cash payment"),
    /**
     * Инкассовое поручение
     */
    ENCASHED_CONTRACT(6, "encashed_contract", "Инкассовое поручение", "Collection Order"),
    /**
     * Заявление на аккредитив
     */
    ACCREDITIV(8, "accreditiv", "Заявление на аккредитив", "Letter of Credit"),
    /**
     * Мемориалный ордер
     */
    MEMORIAL_ORDER(9, "memorial_order", "Мемориальный ордер", "Memorial order"),
    /**
     * Платежный ордер
     */
    PAYMENT_ORDER(16, "payment_order", "Платежный ордер", "Payment order"),
    /**
     * Банковский ордер
     */
    BANK_ORDER(17, "bank_order", "Банковский ордер", "Bank order");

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

    public final String getDocType() {
        return docType;
    }

    /**
     * Only a locale whose language is exactly "en" gets the English name; any other, such as "ru"
     * or "de", gets the Russian one.
     */
    public final String getDescription(Locale locale) {
        if ("en".equals(locale.getLanguage())) {
            return enName;
        }
        return ruName;
    }

    public final String getDescription() {
        return ruName;
    }

    public static ExtractOperationCode getOperationCode(String clientDocType, String docCurrency) {
        ExtractOperationCode operationCode = getOperationCode(clientDocType);
        // For example, ("1", "RUB") gives PAYMENT, ("1", "USD") gives MEMORIAL_ORDER and ("17",
        // "USD") gives BANK_ORDER. A null currency is not "RUB", so it also yields MEMORIAL_ORDER.
        return operationCode == BANK_ORDER || "RUB".equals(docCurrency) ? operationCode : MEMORIAL_ORDER;
    }

    private static ExtractOperationCode getOperationCode(String opcodeStr) {
        if (opcodeStr == null) {
            return PAYMENT;
        }
        opcodeStr = opcodeStr.trim();
        // Null, blank, and strings with any non-digit, such as "-1" or "1a", all resolve to
        // PAYMENT, as does a valid number that matches no constant, such as "5".
        if (!isCodeValid(opcodeStr)) {
            return PAYMENT;
        }
        // A digit string beyond int range, such as "99999999999", passes the check but makes
        // parseInt throw NumberFormatException.
        int code = Integer.parseInt(opcodeStr);
        for (ExtractOperationCode operationCode : values()) {
            if (operationCode.getCode() == code) {
                return operationCode;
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
