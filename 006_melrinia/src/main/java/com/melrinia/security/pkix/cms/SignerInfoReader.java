/*
 * Reads a seven-slot sequence and builds a SignerInfo in the same order. The slots hold a version,
 * a SignerIdentifier, a first AlgorithmIdentifier, an optional attribute set under tag 0, a second
 * AlgorithmIdentifier, an octet string and an optional attribute set under tag 1.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.Asn1Assert;

import java.io.InputStream;

final class SignerInfoReader
   extends AbstractPrimitiveDecoder {

  public SignerInfoReader() {
    builder.add(AsnInteger.DECODER);
    builder.add(SignerIdentifier.PARSER);
    builder.add(AlgorithmIdentifier.TEMPLATE);
    builder.addOptional(Asn1Tag.valueOf(0), AttributeSet2.DECODER);
    builder.add(AlgorithmIdentifier.TEMPLATE);
    builder.add(OctetStringValue.DECODER);
    builder.addOptional(Asn1Tag.valueOf(1), AttributeSet2.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence seq = decodeSequence(tag, in);
    // A sequence of any other size fails this assertion before any cast runs.
    Asn1Assert.assertTrue(seq.size() == 7);
    // Both attribute sets use AttributeSet2.DECODER and differ only by tag, so slot 3 is the one
    // tagged 0 and slot 6 the one tagged 1.
    return new SignerInfo(
        (AsnInteger) seq.get(0),
        (SignerIdentifier) seq.get(1),
        (AlgorithmIdentifier) seq.get(2),
        (AttributeSet2) seq.get(3),
        (AlgorithmIdentifier) seq.get(4),
        (OctetStringValue) seq.get(5),
        (AttributeSet2) seq.get(6));
  }
}
