package com.melrinia.util;

import java.io.CharConversionException;

/**
 * Reports the binary document tag and builds BinaryDocument values from characters.
 */
public class Ia5StringSupport extends AbstractStringType implements Decoder2  {
  
  public Asn1Tag getTag() {
    return BinaryDocument.BINARY_TAG;
  }
  
  /**
   * Only an equal tag matches; a null tag here throws.
   */
  public boolean matchesTag(Asn1Tag tag) {
    return tag.equals(BinaryDocument.BINARY_TAG);
  }
  
  protected Asn1Decoder getCodec() {
    return new AsciiCharConverter();
  }
  
  protected EncodedValue createValue(char[] characters)
    throws CharConversionException 
  {
    return new BinaryDocument(characters);
  }

  protected String getTypeName() {
		return "ASN1IA5String";
	}
  
}
