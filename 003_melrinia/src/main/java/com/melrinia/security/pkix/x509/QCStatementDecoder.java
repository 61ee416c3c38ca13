/*
 * Decodes a statement SEQUENCE into a QCStatement. A required OID and an optional value of any
 * ASN.1 type are read by position, and the optional value is applied through setStatementInfo
 * after construction.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class QCStatementDecoder extends BaseDecoder {

    public QCStatementDecoder() {
        schema.add(PolicyOid.DECODER);
        // Asn1Value.DECODER is used here, so the optional element is kept whatever its type,
        // without interpretation.
        schema.addOptional(Asn1Value.DECODER);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence sequence = parseElements(tag, in);
        
        PolicyOid statementId = (PolicyOid) sequence.get(0);
        
        // Slot 1 corresponds to the optional schema entry and is passed to the setter unchecked.
        Asn1Value statementInfo = (Asn1Value) sequence.get(1);
        
        QCStatement result = new QCStatement(statementId);
        
        result.setStatementInfo(statementInfo);

        return result;
    }
}
