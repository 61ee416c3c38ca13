/*
 * Holds two optional parts, a NoticeReference under certificate and a NameChoice under
 * issuerSerial, and converts them to and from BER. Decoding runs through CertificateRefDecoder,
 * which fills both fields by position, and encode writes them back in the same order.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.x509.NoticeReference;
import com.melrinia.security.pkix.x509.NameChoice;

import java.io.IOException;
import java.io.OutputStream;

public class CertificateIdentifier extends PrimitiveBase {

	private NoticeReference certificate;
	private NameChoice issuerSerial;
	
	public static final Decoder2 DECODER = new CertificateRefDecoder();
	
	public CertificateIdentifier() {
		super(CertificateIdentifier.class);
	}
	
	public NoticeReference getCertificate() {
		return certificate;
	}

	public void setCertificate(NoticeReference certificate) {
		this.certificate = certificate;
	}

	public NameChoice getIssuerSerial() {
		return issuerSerial;
	}

	public void setIssuerSerial(NameChoice issuerSerial) {
		this.issuerSerial = issuerSerial;
	}
	
	/**
	 * Any DecodingException from BerUtil is rethrown as a PKIXException with code
	 * INCORRECT_DECODING_ASN1, keeping the cause.
	 */
	public static CertificateIdentifier decode(byte[] encoded) throws PKIXException {
		try {
			return (CertificateIdentifier) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence enc = new ASN1Sequence();
		// Order matters here: CertificateRefDecoder reads element 0 as certificate and element 1
		// as issuerSerial.
		enc.addOptional(certificate);
		enc.addOptional(issuerSerial);
		enc.encode(tag, out);
	}

}
