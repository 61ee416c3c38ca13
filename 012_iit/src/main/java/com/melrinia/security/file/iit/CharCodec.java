package com.melrinia.security.file.iit;

import java.io.CharConversionException;

/**
 * The character set of a string type: its characters to content bytes and back.
 */
public interface CharCodec {
    char[] decodeChars(byte[] in, int offset, int len) throws CharConversionException;

    byte[] encodeChars(char[] data, int offset, int len) throws CharConversionException;
}
