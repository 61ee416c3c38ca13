package com.melrinia.util;

import java.io.CharConversionException;

/**
 * ASN.1 IA5String (7-bit ASCII), as used in URIs, e-mail addresses and DNS names.
 */
public class BinaryDocument extends EncodedValue {
  public static final Asn1Tag BINARY_TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 22L);
  public static final Decoder2 DECODER = new Ia5StringSupport();

  public BinaryDocument(char[] value) throws CharConversionException {
    super(value);
  }

  public BinaryDocument(String value) throws CharConversionException {
    super(value);
  }

  @Override
  public Asn1Tag getTag() {
    return BINARY_TAG;
  }

  @Override
  protected Asn1Decoder getCodec() {
    return new AsciiCharConverter();
  }
}
