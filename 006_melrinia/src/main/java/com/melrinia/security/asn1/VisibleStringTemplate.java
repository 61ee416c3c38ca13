/*
 * Supplies the VisibleString parts to the shared ASN1StringTemplate decoding: the default tag, the
 * character decoder, the value constructor and the type name.
 */
package com.melrinia.security.asn1;

import com.melrinia.util.Asn1Tag;

import com.melrinia.util.Decoder2;

import java.io.CharConversionException;

public class VisibleStringTemplate extends ASN1StringTemplate implements Decoder2 {

  protected Asn1Tag getDefaultTag() {
    return VisibleString.TAG;
  }
  
  public boolean matchesTag(Asn1Tag tag) {
    // Only the exact VisibleString tag is accepted.
    return VisibleString.TAG.equals(tag);
  }
  
  protected CharStringBuilder createDecoder() {
    return new VisibleStringDecoder();
  }
  
  protected ASN1StringValue createValue(char[] chars) throws CharConversionException {
    return new VisibleString(chars);
  }
  
  protected String getTypeName() {
    return "ASN1VisibleString";
  }

}
