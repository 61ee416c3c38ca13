package com.melrinia.ibank.export;

import java.util.Locale;

public enum DocumentType {

    /**
     * The codes are written as octal literals; this is harmless only while they stay below 8.
     */
    PAYMENT     (01, "payment",
                     "Платежное поручение",
                     "Payment"),

    PAYMENT_REQUEST(02, "payment_request",
                        "Платежное требование",
                        "Payment request"),

    /**
     * Shares the key and names with MEMORIAL_ORDER but has a different code.
     */
    CASH_CHECK  (03, "memorial_order",
                     "Мемориальный ордер",
                     "Memorial order"),

    CASH_PAYMENT_DECLARATION  (04, "cash_payment_declaration",
                                   "Объявление на взнос наличными",
                                   "Declaration on the cash payment"),

    ENCASHED_CONTRACT (06, "encashed_contract",
                           "Инкассовое поручение",
                           "Collection Order"),

    ACCREDITIV(8, "accreditiv",
                   "Заявление на аккредитив",
                   "Letter of Credit"),

    MEMORIAL_ORDER(9, "memorial_order",
                       "Мемориальный ордер",
                       "Memorial order"),

    PAYMENT_ORDER (16, "payment_order",
                       "Платежный ордер",
                       "Payment order"),

    BANK_ORDER (17, "bank_order",
                    "Банковский ордер",
                    "Bank order");

    private final int code;

    private final String key;

    private final String ruName;

    private final String enName;


    /**
     * Constructs new document type with specified data
     *
     * @param code numeric code
     * @param key key
     * @param ruName russian name
     * @param enName English name
     */
    private DocumentType(int code, String key, String ruName, String enName) {
        this.code = code;
        this.key = key;
        this.ruName = ruName;
        this.enName = enName;
    }

    public int getCode() {
        return code;
    }

    public String formatCode() {
        // Zero-padded to two digits, for example 9 gives "09".
        return String.format("%02d", code);
    }

    public String getKey() {
        return key;
    }

    public String getName(Locale currentLocale) {
        // Any language other than English gets the Russian name, and a null locale throws.
        return "en".equals(currentLocale.getLanguage()) ? enName : ruName;
    }

    public String getRuName() {
        return ruName;
    }

    /**
     * Returns the document type with appropriate name for specific currency.
     * Returns MEMORIAL_ORDER for currency other than RUR, unless the type
     * is BANK_ORDER.
     *
     * @param typeCode document type code
     * @param currencyCode ISO currency code
     * @return document type according to currency code and type code
     */
    public static DocumentType resolve(String typeCode, String currencyCode) {

        DocumentType documentType = parseCode(typeCode);

        // Only RUR keeps the parsed type; any other currency, including null, gives MEMORIAL_ORDER
        // unless the type is BANK_ORDER.
        if (documentType == BANK_ORDER || "RUR".equals(currencyCode)) {
            return documentType;
        } else {
            return MEMORIAL_ORDER;
        }
    }

    /**
     * Parses code, gets the first entry on error
     *
     * @param typeCode code to parse
     * @return document type corresponding to the code
     */
    private static DocumentType parseCode(String typeCode) {

        // Null, non-digit or unknown codes all fall back to PAYMENT.
        if (typeCode == null) {
            return PAYMENT;
        }
        String preparedTypeCode = typeCode.trim();
        if (!isDigitsOnly(preparedTypeCode)) {
            return PAYMENT;
        }

        // A very long string of digits still overflows here and throws NumberFormatException.
        int code = Integer.parseInt(preparedTypeCode);

        for (DocumentType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return PAYMENT;
    }

    /**
     * Checks if string contains only digits
     *
     * @param digits string to check
     * @return false to empty string and any value other than digitis
     */
    private static boolean isDigitsOnly(String digits) {

        if (digits.isEmpty()) {
            return false;
        }

        for (char digit : digits.toCharArray()) {
            // isDigit also accepts non-ASCII digits, and parseInt accepts them too.
            if (!Character.isDigit(digit)) {
                return false;
            }
        }
        return true;
    }

}
