/*
 * Pairs an ESSCertIDv2 with a TripleRecord and encodes them, in that order, as an ASN.1 sequence
 * under the caller's tag. Decoding goes through the shared CODEC, and any decoding failure is
 * rethrown as a PKIXException with an ASN.1 decoding code.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.esf.ESSCertIDv2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.TripleRecord;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds signing info and a certificate, encoded together as one sequence.
 */
public class SignedAttributeHolder extends PrimitiveBase
{
	public SignedAttributeHolder(ESSCertIDv2 signingInfo)
	{
		super(SignedAttributeHolder.class);
		// Signing info must be non-null at construction; the certificate starts null, and neither
		// setter checks for null.
		PKIXUtils.verifyNotNull(signingInfo);
		this.signingInfo = signingInfo;
	}

	public static SignedAttributeHolder decode(byte[] buffer) throws PKIXException
	{
		try
		{
			// The cast assumes CODEC always builds this class.
			return (SignedAttributeHolder) BerUtil.decode(CODEC, buffer);
		}
		catch (DecodingException ex)
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	public ESSCertIDv2 getSigningInfo()
	{
		return signingInfo;
	}

	public void setSigningInfo(ESSCertIDv2 signingInfo)
	{
		this.signingInfo = signingInfo;
	}

	public TripleRecord getCertificate()
	{
		return certificate;
	}

	public void setCertificate(TripleRecord certificate)
	{
		this.certificate = certificate;
	}

	public void encode(Asn1Tag asn1Tag, OutputStream outputStream)
		throws IOException
	{
		 ASN1Sequence asn1Sequence = new ASN1Sequence();
		 // Signing info goes first and the certificate second; CODEC must read the sequence back
		 // in that order.
		 asn1Sequence.add(signingInfo);
		 asn1Sequence.add(certificate);
		 asn1Sequence.encode(asn1Tag, outputStream);
	}


	private ESSCertIDv2 signingInfo;

	private TripleRecord certificate;

	public static final Decoder2 CODEC = new EsfSignatureFactory();
}
