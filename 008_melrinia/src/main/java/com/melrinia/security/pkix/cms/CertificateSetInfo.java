package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Codec;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.CrlSet;
import com.melrinia.crl.Decoder;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractAsn1Object;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Only the certificate is required; crl and other may be null and are then left out of the
 * encoding.
 */
public class CertificateSetInfo extends AbstractAsn1Object {

	private HashValue certificate;
	private CrlSet crl;
	private OtherRevocationInfo other;

	public CertificateSetInfo(HashValue value) {
		super(CertificateSetInfo.class);
		PKIXUtils.verifyNotNull(value);
		certificate = value;
	}

	/**
	 * Unlike the constructor, this setter does not reject null, and encode then adds a null first
	 * element.
	 */
	public void setCertificate(HashValue value) {
		certificate = value;
	}

	public void setCrl(CrlSet otherCrl) {
		crl = otherCrl;
	}

	public void setOther(OtherRevocationInfo value) {
		other = value;
	}

	public HashValue getCertificate() {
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
	public void encode(Tag thisTag, OutputStream output) throws IOException {
		Sequence seq = new Sequence();
		seq.add(certificate);
		// addOptional drops null members, so an unset crl or other produces no element.
		seq.addOptional(crl);
		seq.addOptional(other);
		seq.encode(thisTag, output);
	}

	// static fields and methods

	public static final Decoder decoder = new CertificateSetInfoDecoder();

	/**
	 * Decoding errors become PKIXException with code 2.
	 */
	public static CertificateSetInfo decode(final byte[] data)
			throws PKIXException {
		try {
			return (CertificateSetInfo) Asn1Codec.decode(decoder, data);
		} catch (BasicResponseException e) {
			throw new PKIXException(2, e);
		}
	}
}
