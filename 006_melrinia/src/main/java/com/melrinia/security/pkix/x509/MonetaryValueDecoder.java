/*
 * Decodes a SEQUENCE of one text value followed by two INTEGERs into a MonetaryValue. decode reads
 * them in registration order as currency, amount and exponent. An ExtensionException from the
 * MonetaryValue constructor is rethrown as a DecodingException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.asn1.Asn1Text;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class MonetaryValueDecoder extends AbstractPrimitiveDecoder {

  public MonetaryValueDecoder() {
    builder.add(Asn1Text.DECODER);
    // The two INTEGER decoders are identical, so only position tells amount (index 1) from
    // exponent (index 2). Swapping the indexes in decode would not be caught by any type check.
    builder.add(AsnInteger.DECODER);
    builder.add(AsnInteger.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException {
    ASN1Sequence sequence = decodeSequence(tag, in);
    Asn1Text currency = (Asn1Text) sequence.get(0);
    AsnInteger amount = (AsnInteger) sequence.get(1);
    AsnInteger exponent = (AsnInteger) sequence.get(2);
    // A constructor rejection is turned into an DecodingException so callers see one failure type; the
    // original cause and message are dropped.
    try {
      return new MonetaryValue(currency, amount, exponent);
    } catch (ExtensionException e) {
      throw new DecodingException("Error decoding MonetaryValue");
    }
  }

}
