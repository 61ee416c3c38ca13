/*
 * Decodes a SEQUENCE of an object identifier, a BOOLEAN and an OCTET STRING into an Extension.
 * Fields are read by the positions the constructor registers them in.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Boolean;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class ExtensionDecoder extends AbstractPrimitiveDecoder {

  public ExtensionDecoder() {
    builder.add(PolicyOid.DECODER);
    // Registered with a default of false. decode calls critical.getValue() without a null check
    // and relies on this default when the field is omitted.
    builder.add(Asn1Boolean.DECODER, new Asn1Boolean(false));
    builder.add(OctetStringValue.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence sequence = decodeSequence(tag, in);
    PolicyOid extId = (PolicyOid) sequence.get(0);
    Asn1Boolean critical  = (Asn1Boolean) sequence.get(1);
    OctetStringValue extValue = (OctetStringValue) sequence.get(2);
    return new Extension(extId, critical.getValue(), extValue);
  }

}
