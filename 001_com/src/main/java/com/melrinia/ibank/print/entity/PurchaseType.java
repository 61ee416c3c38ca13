/*
 * Resolves a crediting type from its string code "0", "1" or "2". Unknown codes throw instead of
 * returning null.
 */
package com.melrinia.ibank.print.entity;

/** Типы зачисления средств при покупке валюты.
 *
 */
public enum PurchaseType {
    INNER("0"),
    INTER("1"),
    SWIFT("2");

    private final String type;

    private PurchaseType(final String typeVal) {
        type = typeVal;
    }

    public static PurchaseType getValueByType(final String typeVal) {
        for (final PurchaseType curr : values()) {
            // Exact, case-sensitive match, so "00" or null reach the throw.
            if (curr.type.equals(typeVal)) {
                return curr;
            }
        }

        throw new IllegalArgumentException("Неподдерживаемый тип зачисления средств: " + typeVal);
    }


}
