/*
 * Decodes an ASN.1 sequence of an ESSCertIDv2 followed by an optional TripleRecord into a
 * SignedAttributeHolder that carries both.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.esf.ESSCertIDv2;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.TripleRecord;

import java.io.InputStream;

final class EsfSignatureFactory extends BaseDecoder {

  public EsfSignatureFactory() {
    // The order in which schema entries are added sets the element positions that decode reads
    // with get(0) and get(1).
    schema.add(ESSCertIDv2.DECODER);
    schema.addOptional(TripleRecord.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence esfSignature = (ASN1Sequence) schema.decode(tag, in);
    SignedAttributeHolder attrHolder = new SignedAttributeHolder((ESSCertIDv2) esfSignature.get(0));
    attrHolder.setCertificate((TripleRecord) esfSignature.get(1));

    return attrHolder;
  }

}
