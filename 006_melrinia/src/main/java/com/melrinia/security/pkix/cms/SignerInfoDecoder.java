package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.support.Asserts;

import java.io.InputStream;

/**
 * Decodes a seven-slot SignerInfo; slots 3 and 6 hold optional attribute sets tagged [0] and [1].
 */
final class SignerInfoDecoder
   extends AbstractPrimitiveDecoder {

  public SignerInfoDecoder() {
    builder.add(IntegerValue.TEMPLATE);
    builder.add(SignerIdentifier.TEMPLATE);
    builder.add(AlgorithmIdentifier.TEMPLATE);
    builder.addOptional(ASN1Tag.of(0), AttributeSet2.decoder);
    builder.add(AlgorithmIdentifier.TEMPLATE);
    builder.add(Asn1OctetString.TEMPLATE);
    builder.addOptional(ASN1Tag.of(1), AttributeSet2.decoder);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    ASN1Encoder seq = decodeSequence(tag, in);
    // The count includes the optional slots, so it is 7 even when both attribute sets are missing.
    Asserts.check(seq.size() == 7);
    return new SignerInfo(
        (IntegerValue) seq.getElement(0),
        (SignerIdentifier) seq.getElement(1),
        (AlgorithmIdentifier) seq.getElement(2),
        (AttributeSet2) seq.getElement(3),
        (AlgorithmIdentifier) seq.getElement(4),
        (Asn1OctetString) seq.getElement(5),
        (AttributeSet2) seq.getElement(6));
  }
}
