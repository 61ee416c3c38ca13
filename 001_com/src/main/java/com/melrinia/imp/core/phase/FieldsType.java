package com.melrinia.imp.core.phase;

/**
 * Набор констант для пометки полей аннотацией @Fields с целью указать их тип (неиспользуемое, обязательное для проверки
 * и исключённое из проверки).
 */
public enum FieldsType {
    UNUSED_FIELDS, REQUIRED_FOR_VALIDATION_FIELDS, EXCLUDED_FOR_VALIDATION_FIELDS;

    /**
     * Shared copy of values() so callers avoid a new array per call; it is a public mutable array,
     * so writing into it changes what every reader sees.
     */
    public static final FieldsType CACHED_VALUES[] = values();
}
