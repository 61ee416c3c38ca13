package com.melrinia.imp.core.utils;

import java.math.BigDecimal;

/**
 * Значение поля клиента (строка, число или вложенное значение из данных клиента).
 */
public class ClientField {
    private final Object value;

    public ClientField(Object value) {
        this.value = value;
    }

    /**
     * Текстовое значение поля или null, если поле не задано.
     */
    public String getAsString() {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Числовое значение поля или null, если поле не задано или пусто.
     */
    public BigDecimal getAsBigDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String s = getAsString();
        return s == null || s.trim().isEmpty() ? null : new BigDecimal(s.trim());
    }
}
