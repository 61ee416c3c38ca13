package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.support.Asserts;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE of version, algorithm and an optional attribute set tagged [1] into a
 * SignedDataInfo.
 */
final class EncryptedContentInfoDecoder
   extends AbstractPrimitiveDecoder {

  public EncryptedContentInfoDecoder() {
    builder.add(IntegerValue.TEMPLATE);
    builder.add(OidAlgorithmInfo.decoder);
    // The optional element still takes a slot, so the size check below expects 3 even when it is
    // absent.
    builder.addOptional(ASN1Tag.of(1), AttributeSet2.decoder);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    ASN1Encoder seq = decodeSequence(tag, in);
    // Fails when the sequence does not have exactly three slots, before any cast runs.
    Asserts.check(seq.size() == 3);
    IntegerValue version = (IntegerValue) seq.getElement(0);
    OidAlgorithmInfo algorithm = (OidAlgorithmInfo) seq.getElement(1);
    AttributeSet2 attributes = (AttributeSet2) seq.getElement(2);
    return new SignedDataInfo(version, algorithm, attributes);
  }
}
