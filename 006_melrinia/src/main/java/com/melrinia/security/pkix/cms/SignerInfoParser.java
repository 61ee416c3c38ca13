package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1SetOf;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a set of SignerInfo elements with the SignerInfo template and wraps the result in a
 * SignerInfoSet.
 */
final class SignerInfoParser extends AbstractPrimitiveDecoder2 {
  
  /** Creates new SignerInfoParser */
  public SignerInfoParser() {
    super(SignerInfo.TEMPLATE);
  }
  
  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream input) 
    throws ASN1Exception, IOException {

    // The registry must yield an ASN1SetOf; any other result makes this cast fail.
    ASN1SetOf value = 
        (ASN1SetOf) registry.decode(tag, input);
    
    // Wrap the decoded set into a SignerInfoSet.
    return new SignerInfoSet(value);
  }
}
