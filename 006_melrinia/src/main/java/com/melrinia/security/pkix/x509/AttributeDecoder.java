package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Despite its name, this builds a PolicyInformation from an identifier and optional qualifiers.
 */
final class AttributeDecoder extends AbstractPrimitiveDecoder {

  public AttributeDecoder() {
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.addOptional(PolicyQualifiers.DECODER);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
    Asn1Sequence sequence = decodeSequence(tag, in);
    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) sequence.getElement(0);
    // Element 1 is null when no qualifiers are present, and the setter receives that null.
    PolicyQualifiers qualifiers = (PolicyQualifiers) sequence.getElement(1);
    PolicyInformation result = new PolicyInformation(oid);
    result.setPolicyQualifiers(qualifiers);
    return result;
  }

}
