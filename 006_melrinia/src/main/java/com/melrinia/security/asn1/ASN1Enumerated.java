package com.melrinia.security.asn1;

/**
 * Тип ENUMERATED представляет одну из наборов именованных констант.
 * 
 * 
 */
public class ASN1Enumerated extends IntegerValue {
  private static final long SERIAL_VERSION = 5075460216131961186L;

  /**
   * Universal tag 10.
   */
  public static final ASN1Tag ENUMERATED_TAG = new ASN1Tag(TagClass.UNIVERSAL, 10);
  public static final ASN1Decoder TEMPLATE = new ASN1EnumeratedTemplate();

  /**
   * @return ENUMERATED_TAG
   */
  public ASN1Tag getTag() {
    return ENUMERATED_TAG;
  }

  /**
   * Создает новый ENUMERATED объект со значением
   * 
   */
  public ASN1Enumerated(long x) {
    super(x);
  }

  /**
   * Package-private. Builds the value from its encoded contents for the decoder.
   */
  ASN1Enumerated(byte[] a) {
    super(a);
  }

  /**
   * Получить значение ENUMERATED как long
   * 
   */
  public long getValue() {
    return longValue();
  }

  /**
   * Декодирует DER-объект и создает ассоциированный с ним Enumerated объект
   * 
   * @throws ASN1Exception
   */
  public static ASN1Enumerated decode(byte[] encodingBytes)
      throws ASN1Exception {
    // Only the ENUMERATED template is used, so input of another type is rejected by the decoder.
    return (ASN1Enumerated) ASN1Decoder2.decode(TEMPLATE, encodingBytes);
  }

  /**
   * Получить DER-кодировку ENUMERATED
   * 
   */
  public byte[] encode() {
    // Uses getTag(), so a subclass that overrides it changes the encoded tag.
    return ASN1Decoder2.encode(getTag(), this);
  }

}
