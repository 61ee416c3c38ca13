/*
 * Decodes a SEQUENCE of an object identifier and a value of any type wrapped under tag 0 into an
 * OtherName.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class OtherNameDecoder extends AbstractPrimitiveDecoder {

  public OtherNameDecoder() {
    builder.add(PolicyOid.DECODER);
    builder.add(TaggedObject2.createTemplate(Asn1Tag.valueOf(0), Asn1Value.DECODER));
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence sequence = decodeSequence(tag, in);
    // Index 1 is the tagged wrapper, not the value itself, and getValue unwraps it. Both elements
    // are registered as required, so no null check is made here.
    Asn1Value nameValue = (Asn1Value) ((TaggedObject2) sequence.get(1)).getValue();
    return new OtherName((PolicyOid) sequence.get(0), nameValue);
  }

}
