/*
 * Converts between Java chars and big-endian UTF-16 bytes for an ASN.1 string decoder, using the
 * JDK charsets "UnicodeBig" to read and "UnicodeBigUnmarked" to write. If either charset is
 * missing, the failure goes to Asn1Assert.unreachable and then surfaces as a
 * CharConversionException.
 */
package com.melrinia.util;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

class BmpStringBuilder implements Asn1Decoder {
  private static final String UNICODE_BIG_ERROR = "Unable to find UnicodeBig encoding mechanism";
  private static final String UNICODE_BIG_UNMARKED_ERROR = "Unable to find UnicodeBigUnmarked encoding mechanism";

  public BmpStringBuilder() {
  }

  @Override
  public char[] decode(byte[] rawData, int offset, int length) throws CharConversionException {
    try {
      return new String(rawData, offset, length, "UnicodeBig").toCharArray();
    } catch (UnsupportedEncodingException e) {
      // will propagate in case of a runtime exception
      Asn1Assert.unreachable(UNICODE_BIG_ERROR);
      // Reached only if Asn1Assert.unreachable returns normally, so the method still ends with a
      // checked exception and never returns null.
      throw new CharConversionException(UNICODE_BIG_ERROR);
    }
  }

  @Override
  public byte[] encode(char[] stringData, int offset, int length) throws CharConversionException {
    try {
      // UnicodeBigUnmarked writes no byte-order mark, so the output is exactly two bytes per char;
      // for example, three chars give six bytes.
      return new String(stringData, offset, length).getBytes("UnicodeBigUnmarked");
    } catch (UnsupportedEncodingException e) {
      // will propagate in case of a runtime exception
      Asn1Assert.unreachable(UNICODE_BIG_UNMARKED_ERROR);
      throw new CharConversionException(UNICODE_BIG_UNMARKED_ERROR);
    }
  }
}
