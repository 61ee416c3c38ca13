/*
 * Maps the string codes "0", "1" and "2" to credit types. fromCode scans values() and throws
 * IllegalArgumentException for any other code, including null.
 */
package com.melrinia.ui;

/**
 * Типы зачисления средств.
 */
public enum CreditType {
    INNER("0"),
    INTER("1"),
    SWIFT("2");

    private final String code;

    CreditType(String code) {
        this.code = code;
    }

    public static CreditType fromCode(String code) {
        for (CreditType ct : values()) {
            if (ct.code.equals(code)) {
                return ct;
            }
        }
        throw new IllegalArgumentException("Неподдерживаемый тип зачисления средств: "+code);
    }
}
