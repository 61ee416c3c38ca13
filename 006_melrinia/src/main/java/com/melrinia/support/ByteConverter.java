package com.melrinia.support;

/**
 * Преобразователь значения к типу Byte.
 */
public final class ByteConverter extends AbstractConverter {

    /**
     * Конструктор по умолчанию
     */
    public ByteConverter() {
        super();
    }

    /**
     * Конструктор
     *
     * @param value значение по умолчанию.
     */
    public ByteConverter(Object value) {
        super(value);
    }

    /**
     * Конвертация значение к типу Byte.
     * <p>поддерживает тип Byte, для остальных значений
     * вызывает Byte.valueOf(value.toString())
     *
     * @param value значение
     *
     * @return значение к типу Byte.
     *
     * @throws NumberFormatException    если строковое представление значения не является числом.
     * @throws IllegalArgumentException если значение равно null.
     */
    public Byte toByte(Object value) {
        // A Byte is returned as is; anything else goes through its text form, so an Integer 5
        // becomes Byte 5 while 300 fails with NumberFormatException.
        if (value instanceof Byte) {
            return (Byte) value;
        } else if (value != null) {
            return Byte.valueOf(value.toString());
        } else {
            // Null has no text form to parse, so it is refused with IllegalArgumentException, not
            // NumberFormatException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Конвертация значение к типу Byte.
     * <p>поддерживает тип Byte, для остальных значений
     * вызывает Byte.valueOf(value.toString())
     *
     * @param value значение
     *
     * @return значение к типу Byte.
     *
     * @throws NumberFormatException    если строковое представление значения не является числом.
     * @throws IllegalArgumentException если значение равно null.
     */
    @Override
    public Comparable convert(Object value) {
        // Same rules as toByte, exposed as Comparable for the converter contract.
        return toByte(value);
    }
}
