/*
 * Decodes an OtherKeyAttribute SEQUENCE into an IdentifiedValue. The constructor registers the
 * element decoders, and decode reads the sequence, takes element 0 as the identifier and element 1
 * as the value, and adds an "OtherKeyAttribute()" context to any DecodingException before
 * rethrowing it.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class OtherKeyAttributeParser extends AbstractPrimitiveDecoder {
  
  /**
   * The identifier decoder is registered first and the optional value decoder second, which
   * matches decode reading element 0 as a PolicyOid and element 1 as the value.
   */
  public OtherKeyAttributeParser(){
    builder.add(PolicyOid.DECODER);
    builder.addOptional(Asn1Value.DECODER);
  }
  
  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream input) 
                                                      throws DecodingException {
    try {
      ASN1Sequence sequence = decodeSequence(tag, input);    
      
      Asn1Assert.assertTrue( sequence.size() == 2 );
      IdentifiedValue keyAttribute =  new IdentifiedValue(
          (PolicyOid)sequence.get(0));
      
      keyAttribute.setValue(sequence.get(1) );
      return keyAttribute;
    } catch (Exception exc) {
      if (exc instanceof DecodingException) ((DecodingException) exc).addContext("OtherKeyAttribute()");
      throw exc;
    }
  }
}
