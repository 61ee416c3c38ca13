package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Any;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * The parameters field is optional and may be any ASN.1 value.
 */
final class AlgorithmIdentifierDecoder extends AbstractPrimitiveDecoder {

  public AlgorithmIdentifierDecoder() {
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.addOptional(Asn1Any.DECODER);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
    Asn1Sequence sequence = decodeSequence(tag, in);
    ASN1ObjectIdentifier algorithm = (ASN1ObjectIdentifier) sequence.getElement(0);
    // Null when the parameters are omitted; that is distinct from an explicit NULL value.
    ASN1Parameters ps = sequence.getElement(1);
    AlgorithmIdentifier result = new AlgorithmIdentifier(algorithm);
    result.setParameters(ps);
    return result;
  }

}
