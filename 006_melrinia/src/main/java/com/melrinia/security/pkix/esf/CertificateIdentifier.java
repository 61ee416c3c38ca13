package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1DecoderUtil;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.x509.CertificateData;
import com.melrinia.security.pkix.x509.TaggedChoice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Both fields are optional; when both are null, encoding writes an empty sequence.
 */
public class CertificateIdentifier extends TaggedPrimitive {

	private CertificateData certificate;
	private TaggedChoice issuerSerial;
	
	public static final ASN1Decoder DECODER = new CertificateRefDecoder();
	
	public CertificateIdentifier() {
		super(CertificateIdentifier.class);
	}
	
	public CertificateData getCertificate() {
		return certificate;
	}

	public void setCertificate(CertificateData certificate) {
		this.certificate = certificate;
	}

	public TaggedChoice getIssuerSerial() {
		return issuerSerial;
	}

	public void setIssuerSerial(TaggedChoice issuerSerial) {
		this.issuerSerial = issuerSerial;
	}
	
	public static CertificateIdentifier decode(byte[] encoded) throws PKIXException {
		try {
			return (CertificateIdentifier) ASN1DecoderUtil.decode(DECODER, encoded);
		} catch (ASN1Exception ex) {
			throw new PKIXException(2, ex);
		}
	}
	
	@Override
	public void encode(ASN1Tag tag, OutputStream str) throws IOException {
		ASN1Encoder enc = new ASN1Encoder();
		// Order matters: the decoder reads the certificate first and the issuer serial second, so
		// each null field is skipped.
		enc.addOptional(certificate);
		enc.addOptional(issuerSerial);
		// The caller's tag is applied to the sequence, so this type can be embedded under implicit
		// tags.
		enc.encode(tag, str);
	}

}
