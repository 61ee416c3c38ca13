/*
 * Models a statement as a required PolicyOid identifier plus an optional Asn1Value of any ASN.1
 * type. It encodes them as a SEQUENCE in that order and decodes them through QCStatementDecoder.
 * Both the constructor and setStatementId run PKIXUtils.verifyNotNull on the identifier.
 * setStatementInfo accepts any value and logs it.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.OutputStream;

public class QCStatement extends PrimitiveBase {

    private PolicyOid statementId;

    /**
     * Held as a generic Asn1Value, so content of any type round-trips without being interpreted.
     */
    private Asn1Value statementInfo;

    public QCStatement(PolicyOid statementId) {
        super(QCStatement.class);
        debug("statementId = " + statementId);
        
        PKIXUtils.verifyNotNull(statementId);
        this.statementId = statementId;
    }

    public void setStatementId(PolicyOid statementId) {
        debug("statementId = " + statementId);
        
        // The same check as in the constructor runs on every replacement.
        PKIXUtils.verifyNotNull(statementId);
        this.statementId = statementId;
    }

    public PolicyOid getStatementId() {
        return statementId;
    }
    
    public void setStatementInfo(Asn1Value statementInfo) {
        debug("statementInfo = " + statementInfo);
        
        this.statementInfo = statementInfo;
    }

    public Asn1Value getStatementInfo() {
        return statementInfo;
    }

    public static final Decoder2 TEMPLATE = new QCStatementDecoder();

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence sequence = new ASN1Sequence();
        
        // The identifier is written before the info, matching the slot order that
        // QCStatementDecoder reads.
        sequence.add(statementId);
        // Through addOptional, a statement without info encodes as a one-element sequence.
        sequence.addOptional(statementInfo);
        
        sequence.encode(tag, out);
    }

    @Override
    public String toString() {
        return "QCStatement [statementId=" + statementId + ", statementInfo=" + statementInfo + "]";
    }

}
