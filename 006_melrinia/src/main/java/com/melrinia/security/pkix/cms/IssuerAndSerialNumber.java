/*
 * Pairs a certificate issuer name with a certificate serial number and converts the pair to and
 * from BER. It can be built from the two values directly or taken from a certificate's info. The
 * constructors and setters check their arguments for null. encode writes the issuer and then the
 * serial number as a sequence, and fromBytes decodes through TEMPLATE.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;

public class IssuerAndSerialNumber extends TaggedPrimitive {

	/**
	 * Издатель (сертификата).
	 */
	private X500Name issuer;

	/**
	 * Серийный номер (сертификата).
	 */
	private AsnInteger serialNumber;
	
	
	/**
	 * Template.
	 */
	public static final Decoder2 TEMPLATE = new IssuerAndSerialNumberDecoder();

	/**
	 * Конструктор.
	 * @param issuer
	 * @param serialNumber
	 */
	public IssuerAndSerialNumber(X500Name issuer, AsnInteger serialNumber) {
		super(IssuerAndSerialNumber.class);
		// Logged before the null check, so a null argument still appears in the debug output.
		debug("issuer = " + issuer + ", serialNumber = " + serialNumber);
		PKIXUtils.verifyNotNull(issuer, serialNumber);
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}


	/**
	 * Конструктор.
	 */
	public IssuerAndSerialNumber(Certificate cert) {
		super(IssuerAndSerialNumber.class);
		
		debug("cert = " + cert);
		PKIXUtils.verifyNotNull(cert);

		// Issuer and serial number come from the certificate's info; only the certificate itself
		// is null-checked here, not these two values.
		this.issuer = cert.getInfo().getIssuer();
		this.serialNumber = cert.getInfo().getSerialNumber();
	}


	public X500Name getIssuer() {
		return issuer;
	}

	public void setIssuer(X500Name issuer) {
		PKIXUtils.verifyNotNull(issuer);
		this.issuer = issuer;
	}

	public AsnInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(AsnInteger serialNumber) {
		PKIXUtils.verifyNotNull(serialNumber);
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Десериализация structure.
	 * @param data
	 * @return
	 * @throws PKIXException
	 */
	public static IssuerAndSerialNumber fromBytes(byte[] data) throws PKIXException {
		try {
			return (IssuerAndSerialNumber)BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			// Wraps the decoding failure in a PKIXException with code 2, keeping the cause.
			throw new PKIXException(2, e);
		}
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		// Order matters: issuer first, then serial number.
		encoder.add(issuer);
		encoder.add(serialNumber);

		encoder.encode(tag, out);
	}


}
