package com.melrinia.util;

import java.io.CharConversionException;

/**
 * Converts the characters of an ASN.1 string type to and from its content octets.
 */
public interface Asn1Decoder {

    char[] decode(byte[] octets, int offset, int length) throws CharConversionException;

    byte[] encode(char[] chars, int offset, int length) throws CharConversionException;
}
