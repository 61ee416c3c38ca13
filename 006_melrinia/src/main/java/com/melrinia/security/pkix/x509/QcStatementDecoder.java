package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Any;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a statement identifier with optional info of any type.
 */
final class QcStatementDecoder extends AbstractPrimitiveDecoder {

  public QcStatementDecoder() {
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.addOptional(Asn1Any.DECODER);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
    Asn1Sequence sequence = decodeSequence(tag, in);
    ASN1ObjectIdentifier statementId = (ASN1ObjectIdentifier) sequence.getElement(0);
    // Null when the statement info is omitted.
    Asn1Any statementInfo = (Asn1Any) sequence.getElement(1);
    QcStatement result = new QcStatement(statementId);
    result.setStatementInfo(statementInfo);
    return result;
  }

}
