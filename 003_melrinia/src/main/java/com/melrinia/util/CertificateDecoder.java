/*
 * Decodes an ASN.1 sequence into a CertificationRequestInfo. The constructor registers four
 * element decoders in order: integer, name, subject public key info and an attribute set under tag
 * 0. decode casts the decoded elements by those same positions.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.io.InputStream;

final class CertificateDecoder extends BaseDecoder {
  public CertificateDecoder() {
    schema.add(AsnInteger.DECODER);
    schema.add(Name.DECODER);
    schema.add(SubjectPublicKeyInfo.TEMPLATE);
    schema.add(
      Asn1Tag.valueOf(0L),
      TaggedValueSet.newReader(Attribute.TEMPLATE));
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence value = (ASN1Sequence) schema.decode(tag, in);
    return new CertificationRequestInfo(
      (AsnInteger) value.getValue(0),
      (Name) value.getValue(1),
      (SubjectPublicKeyInfo) value.getValue(2),
      (TaggedValueSet) value.getValue(3));
  }
}
