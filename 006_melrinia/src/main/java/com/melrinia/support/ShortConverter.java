package com.melrinia.support;

/**
 * Преобразователь значения к типу Short.
 */
public final class ShortConverter extends com.melrinia.util.ValueNode {

    /**
     * Конструктор по умолчанию
     */
    public ShortConverter() {
        super();
    }

    /**
     * Конструктор
     *
     * @param value значение по умолчанию.
     */
    public ShortConverter(Object value) {
        super(value);
    }

    /**
     * Конвертация значение к типу Short.
     * <p>поддерживает тип Short, для остальных значений
     * вызывает Short.valueOf(value.toString())
     *
     * @param value значение
     *
     * @return значение к типу Short.
     *
     * @throws NumberFormatException    если строковое представление значения не является числом.
     * @throws IllegalArgumentException если значение равно null.
     */
    public Short toShort(Object value) {
        // A Short passes through; other values are parsed from their text, so "70000" fails with
        // NumberFormatException.
        if (value instanceof Short) {
            return (Short) value;
        } else if (value != null) {
            return Short.valueOf(
                    value.toString()
            );
        } else {
            // Null has no text to parse and is refused with IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Конвертация значение к типу Short.
     * <p>поддерживает тип Short, для остальных значений
     * вызывает Short.valueOf(value.toString())
     *
     * @param value значение
     *
     * @return значение к типу Short.
     *
     * @throws NumberFormatException    если строковое представление значения не является числом.
     * @throws IllegalArgumentException если значение равно null.
     */
    @Override
    public Comparable toComparable(Object value) {
        // Same rules as toShort, returned as Comparable.
        return toShort(value);
    }

}
