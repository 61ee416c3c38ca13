/*
 * Decodes a SEQUENCE of an object identifier and an optional value of any type into a QcStatement,
 * mirroring the layout QcStatement.encode writes.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class QcStatementDecoder extends AbstractPrimitiveDecoder {

  public QcStatementDecoder() {
    builder.add(PolicyOid.DECODER);
    builder.addOptional(Asn1Value.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence sequence = decodeSequence(tag, in);
    PolicyOid statementId = (PolicyOid) sequence.get(0);
    // This is null when the optional element is absent. setStatementInfo accepts null, whereas a
    // null identifier would be rejected by the QcStatement constructor.
    Asn1Value statementInfo = (Asn1Value) sequence.get(1);
    QcStatement result = new QcStatement(statementId);
    result.setStatementInfo(statementInfo);
    return result;
  }

}
