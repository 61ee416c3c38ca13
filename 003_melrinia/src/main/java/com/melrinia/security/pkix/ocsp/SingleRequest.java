/*
 * Pairs a CertID with optional extensions and encodes them as a sequence, with the CertID first
 * and the extensions under explicit tag 0. The CertID is null-checked in both the constructor and
 * setCertId, while the extensions may be null.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.OutputStream;

public class SingleRequest extends PrimitiveBase {

	private CertID certId;

	private Extensions exts;

	public static final Decoder2 DECODER = new BasicResponseDecoder();

	public SingleRequest(CertID certId) {
		super(SingleRequest.class);
		
		debug("certId = " + certId);
		
		PKIXUtils.verifyNotNull(certId);

		this.certId = certId;
	}

	public CertID getCertId() {
		return certId;
	}

	public void setCertId(CertID certId) {
		
		debug("certId = " + certId);

		PKIXUtils.verifyNotNull(certId);

		this.certId = certId;
	}

	public Extensions getExts() {
		return exts;
	}

	public void setExts(Extensions exts) {
		
		debug("exts = " + exts);
		
		this.exts = exts;
	}

	public boolean hasExts() {
		return (exts != null);
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();

		seq.add(certId);
		// exts is the only nullable field here, and hasExts returns false exactly when a null
		// value reaches this optional-add call.
		seq.addExplicitOptional(Asn1Tag.valueOf(0L), exts);

		seq.encode(tag, os);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Request");
		sb.append(" [certId=").append(certId);
		sb.append(", exts=").append(exts);
		sb.append("]");

		return sb.toString();
	}

}
