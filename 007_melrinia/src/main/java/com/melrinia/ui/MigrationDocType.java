package com.melrinia.ui;

/**
 * Класс, описывающий доступные типы документов, подтверждающих право
 * пребывания в РФ
 */
public enum MigrationDocType {
    /**
     * Вид на жительство
     */
    RESIDENCE_PERMIT("0", "Вид на жительство"),

    /**
     * Разрешение на временное проживание
     */
    TEMPORARY_RESIDENCE_PERMIT("1", "Разрешение на временное проживание"),

    /**
     * Виза
     */
    VISA("2", "Виза"),

    /**
     * Другое
     */
    OTHER("3", "Другое"),

    /**
     * Миграционная карта
     */
    MIGRATION_CARD("4", "Миграционная карта");

    /**
     * Код, идентифицирующий тип документа
     */
    private final String code;

    /**
     * Описание типа документа
     */
    private final String description;

    /**
     * Codes run "0" to "4" and must stay unique, because fromCode returns the first match.
     */
    MigrationDocType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Получение кода документа
     * @return код
     */
    public String getCode() {
        return code;
    }

    /**
     * Получение описания документа
     * @return описание
     */
    public String getDescription() {
        return description;
    }

    /**
     * Получение MigrationDocType по коду
     * @param code код типа
     * @return MigrationDocType тип документа
     */
    public static MigrationDocType fromCode(String code) {
        // Matching is exact and case-sensitive; a null or unknown code throws rather than
        // returning null.
        for(MigrationDocType type : values()) {
            if(type.getCode().equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Неподдерживаемый код типа документа, подтверждающего " +
                "право пребывания в РФ: " + code);
    }
}
