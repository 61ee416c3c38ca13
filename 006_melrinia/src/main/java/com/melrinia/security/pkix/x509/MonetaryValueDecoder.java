package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.asn1.Asn1Text;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Expects a sequence of currency text, amount and exponent, decoded in that order.
 */
final class MonetaryValueDecoder extends AbstractPrimitiveDecoder {

  public MonetaryValueDecoder() {
    builder.add(Asn1Text.DECODER);
    builder.add(IntegerValue.DECODER);
    builder.add(IntegerValue.DECODER);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) throws ASN1Exception {
    Asn1Sequence sequence = decodeSequence(tag, in);
    Asn1Text currency = (Asn1Text) sequence.getElement(0);
    IntegerValue amount = (IntegerValue) sequence.getElement(1);
    IntegerValue exponent = (IntegerValue) sequence.getElement(2);
    // A constructor rejection is turned into an ASN1Exception so callers see one failure type; the
    // original cause and message are dropped.
    try {
      return new MonetaryValue(currency, amount, exponent);
    } catch (ExtensionException e) {
      throw new ASN1Exception("Error decoding MonetaryValue");
    }
  }

}
