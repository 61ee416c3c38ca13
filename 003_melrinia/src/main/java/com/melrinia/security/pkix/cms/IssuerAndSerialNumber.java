/*
 * Identifies a certificate by its issuer name and serial number, and encodes the pair as a
 * two-element SEQUENCE. An instance can be built from the two values directly or copied out of a
 * certificate's info block. Setters replace either part after a null check. Decoding goes through
 * IssuerAndSerialNumberParser, which rebuilds the object with the two-argument constructor.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Name;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber
 * }
 * 
 * CertificateSerialNumber ::= INTEGER
 * </pre>
 * */
public class IssuerAndSerialNumber extends PrimitiveBase
{
	private Name issuer;
	private AsnInteger serialNumber;
	
	public static final Decoder2 PARSER = new IssuerAndSerialNumberParser();
	
	public IssuerAndSerialNumber(Name issuer, AsnInteger serialNumber)
	{
		super(IssuerAndSerialNumber.class);
	    debug("issuer = " + issuer + ", serialNumber = " + serialNumber);
		PKIXUtils.verifyNotNull(issuer, serialNumber);
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	/**
	 * Reads the issuer and serial number from the certificate's info block; only cert itself is
	 * passed to verifyNotNull.
	 */
	public IssuerAndSerialNumber(Certificate cert)
	{
		super(IssuerAndSerialNumber.class);
	    debug("cert = " + cert);
		PKIXUtils.verifyNotNull(cert);
		this.issuer = cert.getInfo().getIssuer();
		this.serialNumber = cert.getInfo().getSerialNumber();
	}

	public Name getIssuer() 
	{
		return issuer;
	}

	public void setIssuer(Name issuer) 
	{
		PKIXUtils.verifyNotNull(issuer);		
		this.issuer = issuer;
	}

	public AsnInteger getSerialNumber() 
	{
		return serialNumber;
	}

	public void setSerialNumber(AsnInteger serialNumber) 
	{
		PKIXUtils.verifyNotNull(serialNumber);
		this.serialNumber = serialNumber;
	}

	/**
	 * A DecodingException from the parser is rewrapped as a PKIXException with code
	 * INCORRECT_DECODING_ASN1.
	 */
	public static IssuerAndSerialNumber getInstance(byte[] octets) throws PKIXException
	{
		try 
		{
			return (IssuerAndSerialNumber)BerUtil.decode(PARSER, octets);
		}
		catch (DecodingException de) 
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, de);
		}		
	}	

	@Override
	public void encode(Asn1Tag fixed, OutputStream oStream) throws IOException 
	{
    	ASN1Sequence sq = new ASN1Sequence();
        // Issuer must come before serial number, because IssuerAndSerialNumberParser reads element
        // 0 as the Name and element 1 as the integer.
        sq.add(issuer);
        sq.add(serialNumber);
    	sq.encode(fixed, oStream);
	}

}
