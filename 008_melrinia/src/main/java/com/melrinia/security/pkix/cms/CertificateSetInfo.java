/*
 * Holds a required octet-string value plus an optional CRL set and an optional other-revocation
 * element, and encodes the three in that order as one SEQUENCE. Only the constructor checks its
 * argument for null. Decoding from bytes goes through the shared static decoder and BerUtil, and a
 * BasicResponseException is rewrapped as PKIXException code 2.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.BerUtil;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.CrlSet;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class CertificateSetInfo extends PrimitiveBase {

	private OctetStringValue certificate;
	private CrlSet crl;
	private OtherRevocationInfo other;

	public CertificateSetInfo(OctetStringValue value) {
		super(CertificateSetInfo.class);
		PKIXUtils.verifyNotNull(value);
		certificate = value;
	}

	public void setCertificate(OctetStringValue value) {
		certificate = value;
	}

	public void setCrl(CrlSet otherCrl) {
		crl = otherCrl;
	}

	public void setOther(OtherRevocationInfo value) {
		other = value;
	}

	public OctetStringValue getCertificate() {
		return certificate;
	}

	public CrlSet getCrl() {
		return crl;
	}

	public OtherRevocationInfo getOther() {
		return other;
	}

	// ASN1Encodable

	@Override
	public void encode(Asn1Tag thisTag, OutputStream output) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		seq.add(certificate);
		// The two trailing fields go through addOptional, unlike the certificate, which the
		// constructor requires to be non-null.
		seq.addOptional(crl);
		seq.addOptional(other);
		seq.encode(thisTag, output);
	}

	// static fields and methods

	public static final Decoder2 decoder = new CertificateSetInfoDecoder();

	public static CertificateSetInfo decode(final byte[] data)
			throws PKIXException {
		try {
			// The cast relies on the shared decoder producing a CertificateSetInfo, and decode
			// failures surface as BasicResponseException before being rewrapped.
			return (CertificateSetInfo) BerUtil.decode(decoder, data);
		} catch (BasicResponseException e) {
			throw new PKIXException(2, e);
		}
	}
}
