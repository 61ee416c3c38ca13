package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Identifies a certificate by its issuer name and serial number.
 */
public class IssuerAndSerialNumber extends TaggedPrimitive {

	/**
	 * Издатель (сертификата).
	 */
	private X500Name issuer;

	/**
	 * Серийный номер (сертификата).
	 */
	private IntegerValue serialNumber;
	
	
	/**
	 * Template.
	 */
	public static final ASN1Decoder TEMPLATE = new IssuerAndSerialNumberDecoder();

	/**
	 * Конструктор.
	 * @param issuer
	 * @param serialNumber
	 */
	public IssuerAndSerialNumber(X500Name issuer, IntegerValue serialNumber) {
		super(IssuerAndSerialNumber.class);
		// Logs the values before the null check, so null arguments are still logged.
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
		// Only the certificate is checked; a null info, issuer or serial number is not caught
		// here.
		PKIXUtils.verifyNotNull(cert);

		this.issuer = cert.getInfo().getIssuer();
		this.serialNumber = cert.getInfo().getSerialNumber();
	}


	public X500Name getIssuer() {
		return issuer;
	}

	/**
	 * Unlike the constructor's fields, both setters reject null, so the two fields stay non-null
	 * after construction.
	 */
	public void setIssuer(X500Name issuer) {
		PKIXUtils.verifyNotNull(issuer);
		this.issuer = issuer;
	}

	public IntegerValue getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(IntegerValue serialNumber) {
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
			return (IssuerAndSerialNumber)ASN1Decoder2.decode(TEMPLATE, data);
		} catch (ASN1Exception e) {
			// ASN.1 errors are wrapped as PKIXException with code 2.
			throw new PKIXException(2, e);
		}
	}
	
	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException {
		// Issuer is written before serial number; the decoder expects the same order.
		ASN1Encoder encoder = new ASN1Encoder();
		encoder.add(issuer);
		encoder.add(serialNumber);

		encoder.encode(tag, out);
	}


}
