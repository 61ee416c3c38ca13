package com.melrinia.security.asn1;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1TagClass;

import com.melrinia.util.Asn1Tag;

import com.melrinia.util.AsnInteger;

import com.melrinia.util.DecodingException;

import com.melrinia.util.Decoder2;

/**
 * Тип ENUMERATED представляет одну из наборов именованных констант.
 * 
 * 
 */
public class ASN1Enumerated extends AsnInteger {
  private static final long SERIAL_VERSION = 5075460216131961186L;

  /**
   * Universal tag 10.
   */
  public static final Asn1Tag ENUMERATED_TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 10);
  public static final Decoder2 TEMPLATE = new ASN1EnumeratedTemplate();

  /**
   * @return ENUMERATED_TAG
   */
  public Asn1Tag getTag() {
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
   * @throws DecodingException
   */
  public static ASN1Enumerated decode(byte[] encodingBytes)
      throws DecodingException {
    // Only the ENUMERATED template is used, so input of another type is rejected by the decoder.
    return (ASN1Enumerated) BerUtil.decode(TEMPLATE, encodingBytes);
  }

  /**
   * Получить DER-кодировку ENUMERATED
   * 
   */
  public byte[] encode() {
    // Uses getTag(), so a subclass that overrides it changes the encoded tag.
    return BerUtil.encode(getTag(), this);
  }

}
