package com.melrinia.util;

import java.io.CharConversionException;

/**
 * ASN.1 BMPString (UTF-16 big-endian).
 */
public class BmpStringValue extends EncodedValue {
  public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 30L);
  public static final Decoder2 DECODER = new Asn1BmpStringType();

  public BmpStringValue(char[] value) throws CharConversionException {
    super(value);
  }

  public BmpStringValue(String value) throws CharConversionException {
    super(value);
  }

  @Override
  public Asn1Tag getTag() {
    return TAG;
  }

  @Override
  protected Asn1Decoder getCodec() {
    return new BmpStringBuilder();
  }
}
