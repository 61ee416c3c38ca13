package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Boolean;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * The critical flag defaults to false when absent, so element 1 is never null.
 */
final class ExtensionDecoder extends AbstractPrimitiveDecoder {

  public ExtensionDecoder() {
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.add(Asn1Boolean.DECODER, new Asn1Boolean(false));
    builder.add(Asn1OctetString.DECODER);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
    Asn1Sequence sequence = decodeSequence(tag, in);
    ASN1ObjectIdentifier extId = (ASN1ObjectIdentifier) sequence.getElement(0);
    Asn1Boolean critical  = (Asn1Boolean) sequence.getElement(1);
    Asn1OctetString extValue = (Asn1OctetString) sequence.getElement(2);
    // Only the boolean value is kept, not the Asn1Boolean wrapper.
    return new Extension(extId, critical.getValue(), extValue);
  }

}
