package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.X500Name;
import com.melrinia.support.Asserts;

import java.io.InputStream;

/**
 * Decodes an issuer name followed by a serial number into an IssuerAndSerialNumber.
 */
final class IssuerAndSerialNumberDecoder
   extends AbstractPrimitiveDecoder {

  public IssuerAndSerialNumberDecoder() {
    builder.add(X500Name.DECODER);
    builder.add(IntegerValue.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    ASN1Encoder seq = decodeSequence(tag, in);
    // Exactly two elements are required; any other count fails before the casts.
    Asserts.check(seq.size() == 2);
    // Order matters: the name comes first and the serial number second, as added in the
    // constructor.
    X500Name name = (X500Name) seq.getElement(0);
    IntegerValue serialNumber = (IntegerValue) seq.getElement(1);
    return new IssuerAndSerialNumber(name, serialNumber);
  }
}
