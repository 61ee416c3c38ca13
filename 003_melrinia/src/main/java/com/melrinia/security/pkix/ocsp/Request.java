/*
 * Holds one request entry: a required CertId and optional extensions, encoded as a sequence with
 * the extensions under explicit tag [0]. RequestParser, exposed as TEMPLATE, decodes the same
 * layout and builds instances through the constructor and setExtensions.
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

/**
 * <pre>
 * Request         ::=     SEQUENCE {
 * reqCert                    CertID,
 * singleRequestExtensions    [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 *
 */
public class Request extends PrimitiveBase {

	public static final Decoder2 TEMPLATE = new RequestParser();
	
	/**
	 * Both the constructor and setCertId pass the value to PKIXUtils.verifyNotNull before
	 * assigning it.
	 */
	private CertId certId;
	/**
	 * Optional; null means no extensions, and hasExtensions then returns false.
	 */
	private Extensions extensions;

	public Request(CertId certId) {
		super(Request.class);
		debug("certId = " + certId);
		PKIXUtils.verifyNotNull(certId);
		this.certId = certId;
	}

	/**
	 * @return the certId
	 */
	public CertId getCertId() {
		return certId;
	}

	/**
	 * @param certId the certId to set
	 */
	public void setCertId(CertId certId) {
		debug("certId = " + certId);
		PKIXUtils.verifyNotNull(certId);
		this.certId = certId;
	}

	/**
	 * @return the extensions
	 */
	public Extensions getExtensions() {
		return extensions;
	}

	/**
	 * @param extensions the extensions to set
	 */
	public void setExtensions(Extensions extensions) {
		debug("exts = " + extensions);
		this.extensions = extensions;
	}

	public boolean hasExtensions() {
		if(this.extensions == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream output) throws IOException {
		// CertId is added first and the tagged extensions second, matching the positions
		// RequestParser reads back.
		ASN1Sequence builder = new ASN1Sequence();
		builder.add(certId);
		// The explicit [0] wrapper is what lets RequestParser recognise the optional extensions
		// element.
		builder.addExplicit(Asn1Tag.valueOf(0), extensions);
		builder.encode(tag, output);
	}

	@Override
	public String toString() {
		return "Request [certId=" + certId + ", exts=" + extensions + "]";
	}
}
