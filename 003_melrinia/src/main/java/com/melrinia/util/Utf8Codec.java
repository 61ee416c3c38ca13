package com.melrinia.util;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

/**
 * Кодек для преобразования UTF8 к/из Unicode.
 * Используется стандартная UTF8 кодировка для строк символов.
 */
class Utf8Codec implements Asn1Decoder {
    private static final String UTF8_ERROR_MESSAGE = "Unable to find UTF8 encoding mechanism";

    /**
     * Декодирование значения в байтах в строку символов.
     *
     * @param values декодируемые данные
     * @param offset положение данных в буфере
     * @param length длина данных
     * @return массив char представляющий входное значение
     * @throws CharConversionException если кодировка UTF8 недоступна
     */
    @Override
    public char[] decode(byte[] values, int offset, int length) throws CharConversionException {
        try {
            // "UTF8" is a standard Java charset name, so the catch branch is normally unreachable.
            String decoded = new String(values, offset, length, "UTF8");
            return decoded.toCharArray();
        } catch (UnsupportedEncodingException e) {
            // The failure is reported and then rethrown as a checked conversion error, so callers
            // still see it.
            Asn1Assert.unreachable(UTF8_ERROR_MESSAGE);
            throw new CharConversionException(UTF8_ERROR_MESSAGE);
        }
    }

    /**
     * Преобразование строки char-ов в значение октетных данных
     *
     * @param values преобразуемые данные
     * @param offset положение данных в буфере
     * @param length длина преобразуемого массива
     * @return байтовый массив представляющий входное значение
     * @throws CharConversionException если кодировка UTF8 недоступна
     */
    @Override
    public byte[] encode(char[] values, int offset, int length) throws CharConversionException {
        try {
            // Only the range offset..offset+length of the char array is encoded.
            String s = new String(values, offset, length);
            return s.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            Asn1Assert.unreachable(UTF8_ERROR_MESSAGE);
            throw new CharConversionException(UTF8_ERROR_MESSAGE);
        }
    }
}
