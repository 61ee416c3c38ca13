/*
 * Reads a sequence of an object identifier and an optional value under context tag 0. It returns a
 * ContentInfo2 holding the identifier and the inner value with its tag wrapper removed, or null as
 * the value when slot 1 is empty.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.asn1.ASN1OidTemplate;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.asn1.ASN1TaggedTemplate;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class OtherKeyAttributeDecoder
   extends AbstractPrimitiveDecoder {

  public OtherKeyAttributeDecoder() {
    builder.add(new ASN1OidTemplate());
    builder.addOptional(new ASN1TaggedTemplate(Asn1Tag.valueOf(0), new ASN1Any()));
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence seq = decodeSequence(tag, in);
    PolicyOid id = (PolicyOid) seq.get(0);
    TaggedEncodable value = null;
    // When slot 1 holds an element, it comes from the tagged template, and getObject strips the
    // tag so ContentInfo2 receives the bare value.
    if (seq.get(1) != null) {
      value = ((TaggedObject2) seq.get(1)).getObject();
    }
    return new ContentInfo2(id, value);
  }
}
