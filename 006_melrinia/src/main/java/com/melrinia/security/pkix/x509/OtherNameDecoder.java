package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Any;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class OtherNameDecoder extends AbstractPrimitiveDecoder {

  public OtherNameDecoder() {
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.add(Asn1TaggedObject.templateOf(ASN1Tag.of(0), Asn1Any.DECODER));
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
    Asn1Sequence sequence = decodeSequence(tag, in);
    Asn1Any nameValue = (Asn1Any) ((Asn1TaggedObject) sequence.getElement(1)).getValue();
    return new OtherName((ASN1ObjectIdentifier) sequence.getElement(0), nameValue);
  }

}
