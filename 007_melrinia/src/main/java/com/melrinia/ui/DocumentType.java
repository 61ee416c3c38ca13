/*
 * Maps each identity document kind to a two-digit code and a display title. fromTitle returns the
 * constant whose title equals the given string exactly, or null when none does.
 */
package com.melrinia.ui;

/**
 * Identity document types with their codes and titles.
 */
public enum DocumentType {

    /**
     * Codes are not unique: three constants share "91" and two share "10", so only the title
     * identifies a constant.
     */
    PASSPORT_RF("21", "Паспорт гражданина РФ"),
    FOREIGN_PASSPORT_RF("10", "Общегражданский заграничный паспорт"),
    SEAMAN_PASSPORT("91", "Паспорт моряка"),
    OFFICER("91", "Удостоверение личности военнослужащего"),
    MILITARY("07", "Военный билет"),
    TEMPORARY_IDENTITY_CARD_OF_RUSSIAN_FEDERATION("14", "Временное удостоверение личности гражданина РФ"),
    OTHER("91", "Другое"),
    FOREIGN_PASSPORT("10", "Паспорт иностранного гражданина"),
    RESIDENCE("12", "Вид на жительство в РФ"),
    TEMPORARY_RESIDENCE("15", "Разрешение на временное проживание в РФ");

    private final String title;
    private final String code;

    DocumentType(String code, String title) {
        this.title = title;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public static DocumentType fromTitle(String title) {
        for (DocumentType documentType : values()) {
            if (documentType.title.equals(title)) return documentType;
        }
        return null;
    }
}
