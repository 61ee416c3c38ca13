package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes OtherKeyAttribute: an object identifier followed by a tagged value of any type.
 */
final class OtherKeyAttributeParser extends AbstractPrimitiveDecoder {
  
  public OtherKeyAttributeParser(){
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.addTagged(ASN1Value.TEMPLATE);
  }
  
  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream input) 
                                                      throws ASN1Exception {
    try {
      ASN1Encoder sequence = decodeSequence(tag, input);    
      
      // Exactly two elements are expected: the identifier and its value.
      com.melrinia.support.Asserts.check( sequence.size() == 2 );
      IdentifiedValue keyAttribute =  new IdentifiedValue(
          (ASN1ObjectIdentifier)sequence.getElement(0));
      
      // The value is kept as decoded, with no interpretation by identifier.
      keyAttribute.setValue(sequence.getElement(1) );
      return keyAttribute;
    } catch(ASN1Exception exc) {
      // Adds context so nested decoding errors show where they occurred, then rethrows the same
      // exception.
      exc.addContext("OtherKeyAttribute()");
      throw exc;
    }
  }
}
