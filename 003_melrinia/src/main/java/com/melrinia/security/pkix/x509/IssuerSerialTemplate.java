/*
 * Decodes a SEQUENCE holding an OID and a value under context tag [0] into an OtherName.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;

import java.io.InputStream;

final class IssuerSerialTemplate extends BaseDecoder {
  public IssuerSerialTemplate() {
    schema.add(PolicyOid.DECODER);
    schema.add(TaggedValue.template(Asn1Tag.valueOf(0L), Asn1Value.DECODER));
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream source) {
    ASN1Sequence elements = parseElements(tag, source);

    // The second element arrives as the [0] wrapper, so its inner value is unwrapped before it is
    // passed on as the Asn1Value.
    return new OtherName((PolicyOid)elements.get(0)
                       , (Asn1Value)((TaggedValue)elements.get(1)).getValue());
  }
}
