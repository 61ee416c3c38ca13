/*
 * Enumerates documents that confirm the right to stay in the Russian Federation, each with a
 * one-digit string code and a Russian name. valueByCode resolves a code to its constant or throws.
 */
package com.melrinia.ibank.print.entity;

public enum VoucherType {

    RESIDENCE("0", "Вид на жительство в РФ"),
    TEMPORARY_RESIDENCE("1", "Разрешение на временное проживание в РФ"),
    VISA("2", "Виза"),
    OTHER("3", "Другой"),
    MIGRATION_CARD("4", "Миграционная карта"),
    REFUGEE("5", "Удостоверение беженца"),
    REFUGEE_STATEMENT("6", "Свидетельство о рассмотрении ходатайства о признании беженцем на территории РФ по существу");

    private final String code;
    private final String name;

    private VoucherType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public final String getCode() {
        return code;
    }

    public final String getName() {
        return name;
    }

    public static VoucherType valueByCode(String code) {
        for (VoucherType currType : values()) {
            // Exact string comparison, so "03" or " 3" do not match "3" and lead to the exception.
            // A null code also ends up there.
            if (currType.code.equals(code)) {
                return currType;
            }
        }

        throw new IllegalArgumentException("Неподдерживаемый код типа документа, подтверждающего право пребывания в РФ: " + code);
    }
}
