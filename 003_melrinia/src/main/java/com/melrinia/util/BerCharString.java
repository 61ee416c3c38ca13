/*
 * Wraps a character value as an encoded value that always reports the universal-class tag 19. The
 * static decode casts whatever BerUtil.decode returns for the shared DECODER to this type, and
 * getCodec hands out a new BerCharReader on each call.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class BerCharString extends EncodedValue {
  public static final Asn1Tag DEFAULT_TAG = new Asn1Tag(
        Asn1Tag.UNIVERSAL, 19L);
  public static final Decoder2 DECODER = new Asn1PrintableStringType();

  public BerCharString(char[] value) throws CharConversionException {
    super(value);
  }

  public BerCharString(String value) throws CharConversionException {
    super(value);
  }

  @Override
  public Asn1Tag getTag() {
    return DEFAULT_TAG;
  }

  public static BerCharString decode(byte[] src) throws DecodingException {
    return (BerCharString) BerUtil.decode(DECODER, src);
  }

  @Override
  protected Asn1Decoder getCodec() {
    return new BerCharReader();
  }
}
