package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Any;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Identifier is required; info is optional and is left out on encode when null.
 */
public class QcStatement extends TaggedPrimitive {

  private ASN1ObjectIdentifier statementId;

  private Asn1Any statementInfo;

  public static final ASN1Decoder TEMPLATE = new QcStatementDecoder();

	public QcStatement(ASN1ObjectIdentifier statementId) {
	  super(QcStatement.class);
	  debug("statementId = " + statementId);
	  PKIXUtils.verifyNotNull(statementId);
		this.statementId = statementId;
	}

	/**
	 * Null is rejected here as in the constructor, so the identifier is never null.
	 */
	public void setStatementId(ASN1ObjectIdentifier statementId) {
	  debug("statementId = " + statementId);
	  PKIXUtils.verifyNotNull(statementId);
		this.statementId = statementId;
	}

	public ASN1ObjectIdentifier getStatementId() {
		return statementId;
	}

	/**
	 * Null is accepted and means the info is absent.
	 */
	public void setStatementInfo(Asn1Any statementInfo) {
	  debug("statementInfo = " + statementInfo);
		this.statementInfo = statementInfo;
	}

	public Asn1Any getStatementInfo() {
		return statementInfo;
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException {
	  Asn1Sequence sequence = new Asn1Sequence();
	  sequence.add(statementId);
	  // Dropped from the output when null, matching the optional field in the decoder.
	  sequence.addOptional(statementInfo);
	  sequence.encode(tag, out);
	}

  @Override
  public String toString() {
	  return "QCStatement [statementId=" + statementId + ", statementInfo="
        + statementInfo + "]";
  }

}
