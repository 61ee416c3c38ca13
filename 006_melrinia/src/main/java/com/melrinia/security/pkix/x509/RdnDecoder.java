package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Set;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a SET of attribute type-and-value pairs into a RelativeDistinguishedName.
 */
final class RdnDecoder extends AbstractPrimitiveDecoder2 {

  public RdnDecoder() {
    super(AttributeTypeAndValue.TEMPLATE);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) throws ASN1Exception, IOException {
    Asn1Set set = (Asn1Set) registry.decode(tag, in);
    // An empty set is rejected, keeping the rule that an RDN holds at least one element.
    if (set.size() <= 0) {
      throw new ASN1Exception("RDN must have at least 1 element.");
    }

    return new RelativeDistinguishedName(set);
  }

}
