/*
 * Reads a sequence of an object identifier followed by an arbitrary value and returns the pair as
 * an OidAndValue.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class ContentInfoDecoder
   extends AbstractPrimitiveDecoder {

  public ContentInfoDecoder() {
    builder.add(PolicyOid.DECODER);
    builder.add(Asn1Value.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    // The decoders run in the order the constructor registered them, so index 0 holds the
    // identifier and index 1 the value.
    ASN1Sequence seq = decodeSequence(tag, in);
    PolicyOid id = (PolicyOid) seq.get(0);

    Asn1Value value = (Asn1Value) seq.get(1);
    return new OidAndValue(id, value);
  }
}
