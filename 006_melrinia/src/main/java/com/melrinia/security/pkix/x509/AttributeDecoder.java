/*
 * Decodes a SEQUENCE of an object identifier and an optional PolicyQualifiers into a
 * PolicyInformation. The constructor fixes the element order, and decode reads index 0 as the OID
 * and index 1 as the qualifiers.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AttributeDecoder extends AbstractPrimitiveDecoder {

  public AttributeDecoder() {
    builder.add(PolicyOid.DECODER);
    builder.addOptional(PolicyQualifiers.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence sequence = decodeSequence(tag, in);
    PolicyOid oid = (PolicyOid) sequence.get(0);
    // The qualifiers are optional, so this value may be null, and setPolicyQualifiers receives it
    // as is.
    PolicyQualifiers qualifiers = (PolicyQualifiers) sequence.get(1);
    PolicyInformation result = new PolicyInformation(oid);
    result.setPolicyQualifiers(qualifiers);
    return result;
  }

}
