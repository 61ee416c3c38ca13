package com.melrinia.util;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Это класс представляет понятие закодированной строки.
 * Символы строки кодируются методом, заданным подклассом, и закодированные байты
 * сохраняются при создании объекта.
 */
public abstract class EncodedValue extends EncodableBase {
    /**
     * Кодировка тега по умолчанию для ASN1 примитивных типов(строковых)
     */
    public static final TagClass defaultEncoding = TagClass.PRIMITIVE;

    /**
     * Закодированное в байтах значение
     */
    private final byte[] bytes;

    /**
     * Строковое представление значения
     */
    private final char[] chars;

    /**
     *
     * @return  строковое представление содержимого
     */
    @Override
    public String toString() {
        return new String(chars);
    }

    /**
     * @return копия строкового значения
     */
    public char[] getChars() {
        // Returns a copy, so callers cannot change the characters that bytes was computed from.
        return BerUtil.copy(chars);
    }

    /**
     * Инициализация строки. Это конструктор доступен для подклассов
     *
     * @param value строковое значение
     * @throws CharConversionException при ошибке преобразования
     */
    protected EncodedValue(char[] value) throws CharConversionException {
        chars = value;
        // The bytes are encoded once at construction, and getCodec is called while the subclass is
        // still being built, so it must not depend on subclass fields.
        bytes = computeBytes();
    }

    /**
     * Инициализация строки из строкового значения. Данный конструктор
     * доступен для подклассов
     *
     * @param value строковое значение
     * @throws CharConversionException при ошибке преобразования
     */
    protected EncodedValue(String value) throws CharConversionException {
        // The char array is taken from the String, so it is private to this object; the char[]
        // constructor stores the array it is given as is.
        chars = value.toCharArray();
        bytes = computeBytes();
    }

    /**
     * Закодированные байты строки
     *
     * @return значение закодированых в ASN1 байтах
     */
    private byte[] getEncodedBytes() {
        return bytes;
    }

    private byte[] computeBytes() throws CharConversionException {
        return getCodec().encode(chars, 0, chars.length);
    }

    /**
     * Кодек ASN1 строки, используемый данным типом строки
     *
     * @return кодек
     */
    protected abstract Asn1Decoder getCodec();

    /**
     * Закодировать строку в выходной поток с указанным тегом
     *
     * @param tag    тег для строки
     * @param stream выходной поток
     * @throws java.io.IOException проблемы вывода
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream stream) throws IOException {
        byte[] data = getEncodedBytes();
        // The header carries the length of the pre-encoded bytes, followed by the raw content.
        new Asn1Object(tag, defaultEncoding, data.length).encodeTo(stream);
        stream.write(data);
    }

    /**
     * Сравнение значения строки с конкретным значением
     *
     * @param other значение с котором производится сравнение
     * @return true если значения одинаковы.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EncodedValue))
            return false;

        EncodedValue instance = (EncodedValue) other;
        // Equality needs the same tag and identical encoded bytes; no hashCode override is shown
        // here.
        return getTag().equals(instance.getTag()) && Arrays.equals(bytes, instance.bytes);
    }
}
