/*
 * Reads a sequence of a name followed by a serial number integer and returns them as an
 * IssuerAndSerialNumber. The name decoder is registered first and the integer decoder second,
 * matching the indexes decode reads.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.util.Asn1Assert;

import java.io.InputStream;

final class IssuerAndSerialNumberDecoder
   extends AbstractPrimitiveDecoder {

  public IssuerAndSerialNumberDecoder() {
    builder.add(Name.DECODER);
    builder.add(AsnInteger.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence seq = decodeSequence(tag, in);
    // A sequence with any other number of elements fails here before either cast runs.
    Asn1Assert.assertTrue(seq.size() == 2);
    Name name = (Name) seq.get(0);
    AsnInteger serialNumber = (AsnInteger) seq.get(1);
    return new IssuerAndSerialNumber(name, serialNumber);
  }
}
