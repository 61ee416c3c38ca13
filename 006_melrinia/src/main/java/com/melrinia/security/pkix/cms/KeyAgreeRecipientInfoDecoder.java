/*
 * Reads a sequence of an octet string, an optional date value and an optional identified value. It
 * builds an EncryptedContentInfo from the octet string, then sets the date value as its algorithm
 * and the identified value as its parameters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class KeyAgreeRecipientInfoDecoder
   extends AbstractPrimitiveDecoder {

  public KeyAgreeRecipientInfoDecoder() {
    builder.add(OctetStringValue.DECODER);
    builder.addOptional(DateValue.DECODER);
    builder.addOptional(IdentifiedValue.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence seq = decodeSequence(tag, in);
    EncryptedContentInfo info;
    OctetStringValue encryptedContent = (OctetStringValue) seq.get(0);
    info = new EncryptedContentInfo(encryptedContent);
    // The optional slots are read at fixed indexes 1 and 2 with no presence check, so whatever get
    // returns there, null included, reaches the setters.
    info.setAlgorithm((DateValue) seq.get(1));
    info.setParameters((IdentifiedValue) seq.get(2));
    return info;
  }
}
