/*
 * Decodes an ASN.1 SEQUENCE of an object identifier followed by an optional value of any type into
 * an AlgorithmIdentifier. The constructor registers the element decoders in order, and decode
 * reads the decoded sequence back by those same positions.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Any;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AlgorithmIdentifierDecoder extends AbstractPrimitiveDecoder {

  public AlgorithmIdentifierDecoder() {
    builder.add(PolicyOid.DECODER);
    builder.addOptional(Asn1Any.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence sequence = decodeSequence(tag, in);
    PolicyOid algorithm = (PolicyOid) sequence.get(0);
    // Index 1 is the optional element, so ps may be absent; it is handed to setParameters without
    // a check.
    TaggedEncodable ps = sequence.get(1);
    AlgorithmIdentifier result = new AlgorithmIdentifier(algorithm);
    result.setParameters(ps);
    return result;
  }

}
