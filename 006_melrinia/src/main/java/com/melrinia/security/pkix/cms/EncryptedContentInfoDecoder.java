/*
 * Reads a sequence of a version integer, an OidAlgorithmInfo and an optional attribute set under
 * context tag 1, and builds a SignedDataInfo from them. decode reads the elements back by the
 * indexes fixed by the constructor's registration order.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;

import java.io.InputStream;

final class EncryptedContentInfoDecoder
   extends AbstractPrimitiveDecoder {

  public EncryptedContentInfoDecoder() {
    builder.add(AsnInteger.DECODER);
    builder.add(OidAlgorithmInfo.decoder);
    builder.addOptional(Asn1Tag.valueOf(1), AttributeSet2.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence seq = decodeSequence(tag, in);
    // A sequence whose size is not three fails this assertion before any element is cast.
    Asn1Assert.assertTrue(seq.size() == 3);
    AsnInteger version = (AsnInteger) seq.get(0);
    OidAlgorithmInfo algorithm = (OidAlgorithmInfo) seq.get(1);
    // Index 2 is the slot of the optional element registered under tag 1.
    AttributeSet2 attributes = (AttributeSet2) seq.get(2);
    return new SignedDataInfo(version, algorithm, attributes);
  }
}
