package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a required octet string plus an optional time and an optional identified value into an
 * EncryptedContentInfo.
 */
final class KeyAgreeRecipientInfoDecoder
   extends AbstractPrimitiveDecoder {

  public KeyAgreeRecipientInfoDecoder() {
    builder.add(Asn1OctetString.TEMPLATE);
    builder.addOptional(GeneralizedTime.TEMPLATE);
    builder.addOptional(IdentifiedValue.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    ASN1Encoder seq = decodeSequence(tag, in);
    EncryptedContentInfo info;
    // Only the octet string is required; it is passed to the constructor.
    Asn1OctetString encryptedContent = (Asn1OctetString) seq.getElement(0);
    info = new EncryptedContentInfo(encryptedContent);
    // The optional slots are null when absent, and the setters receive that null.
    info.setAlgorithm((GeneralizedTime) seq.getElement(1));
    info.setParameters((IdentifiedValue) seq.getElement(2));
    return info;
  }
}
