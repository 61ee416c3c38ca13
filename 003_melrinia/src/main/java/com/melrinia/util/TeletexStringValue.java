package com.melrinia.util;

import java.io.CharConversionException;

/**
 * ASN.1 TeletexString (T61String).
 */
public class TeletexStringValue extends EncodedValue {
  public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 20L);

  public TeletexStringValue(char[] value) throws CharConversionException {
    super(value);
  }

  public TeletexStringValue(String value) throws CharConversionException {
    super(value);
  }

  @Override
  public Asn1Tag getTag() {
    return TAG;
  }

  @Override
  protected Asn1Decoder getCodec() {
    return new TeletexCharConverter();
  }
}
