package com.melrinia.util;

import java.io.CharConversionException;

public class CharacterString extends EncodedValue
{
  /**
   * A tag assigned to this class.
   */
  public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 28);
  
  /**
   * Defines a codec which translated an ASN.1 object into its BER form.
   */
  public static final Decoder2 CODER = new UniversalStringType();
  
  /**
   * @return {@link #TAG}
   */
  public Asn1Tag getTag()
  {
    return TAG;
  }
  
  public CharacterString(char[] value) throws CharConversionException
  {
    super(value);
  }
  
  public CharacterString(String value) throws CharConversionException
  {
    super(value);
  }
  
  /**
   * Returns the codec used for the string contents.
   */
  protected Asn1Decoder getCodec() {
    return new StringDecoder();
  }
  
  
  /**
   * Throws ClassCastException if CODER yields another type.
   */
  public static CharacterString decode(byte[] ber) throws DecodingException
  {
    return (CharacterString)BerUtil.decode(CODER, ber);
  }
}
