/*
 * Holds a statement identifier and an optional statement value, and encodes them as a SEQUENCE
 * that leaves the value out when it is null. The identifier is required: the constructor and
 * setStatementId both pass it through verifyNotNull, while setStatementInfo accepts null. TEMPLATE
 * decodes the same layout back into an instance.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class QcStatement extends PrimitiveBase {

  /**
   * Both writers check this field, so it holds a non-null value from construction on.
   */
  private PolicyOid statementId;

  private Asn1Value statementInfo;

  public static final Decoder2 TEMPLATE = new QcStatementDecoder();

	public QcStatement(PolicyOid statementId) {
	  super(QcStatement.class);
	  debug("statementId = " + statementId);
	  PKIXUtils.verifyNotNull(statementId);
		this.statementId = statementId;
	}

	public void setStatementId(PolicyOid statementId) {
	  debug("statementId = " + statementId);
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

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
	  ASN1Sequence sequence = new ASN1Sequence();
	  sequence.add(statementId);
	  // addOptional lets a null statementInfo drop out of the encoding, which matches the optional
	  // element the decoder registers.
	  sequence.addOptional(statementInfo);
	  sequence.encode(tag, out);
	}

  @Override
  public String toString() {
	  return "QCStatement [statementId=" + statementId + ", statementInfo="
        + statementInfo + "]";
  }

}
