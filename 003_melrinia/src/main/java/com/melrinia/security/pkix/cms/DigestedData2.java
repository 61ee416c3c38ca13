/*
 * Immutable holder for a digested-content structure: a version number, the digest algorithm, the
 * encapsulated content info and the digest octets. All four parts are required at construction and
 * are encoded, in that order, as one SEQUENCE. getInstance parses bytes back through the shared
 * PARSER and turns decoding failures into PKIXException.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.AsnInteger;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <pre>
 * DigestedData ::= SEQUENCE {
 *    version CMSVersion,
 *    digestAlgorithm DigestAlgorithmIdentifier,
 *    encapContentInfo EncapsulatedContentInfo,
 *    digest Digest
 * }
 * </pre>
 */

public class DigestedData2 extends PrimitiveBase
{
	private final AsnInteger version;
	private final AlgorithmIdentifier digestAlgorithm;
	private final ContentInfo2 encapContentInfo;
	private final OctetStringValue digest;
	public static final Decoder2 PARSER = new OriginatorInfoReader();
	
	public DigestedData2(AsnInteger version,
			AlgorithmIdentifier digestAlgorithm,
			ContentInfo2 encapContentInfo,
			OctetStringValue digest)
	{
		super(DigestedData2.class);
		// All four parts are required; they are checked together before any field is assigned.
		PKIXUtils.verifyNotNull(version, digestAlgorithm, encapContentInfo, digest);
		this.version = version;
		this.digestAlgorithm = digestAlgorithm;
		this.encapContentInfo = encapContentInfo;
		this.digest = digest;
	}

	public AsnInteger getVersion()
	{
		return version;
	}

	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	public ContentInfo2 getEncapContentInfo()
	{
		return encapContentInfo;
	}

	public OctetStringValue getDigest()
	{
		return digest;
	}
	
	/**
	 * Casts whatever PARSER returns to DigestedData2; a DecodingException becomes a PKIXException
	 * with code INCORRECT_DECODING_ASN1.
	 */
	public static DigestedData2 getInstance(byte[] octets) throws PKIXException
	{
		try 
		{
			return (DigestedData2)BerUtil.decode(PARSER, octets);
		}
		catch (DecodingException de) 
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, de);
		}		
	}

	@Override
	public void encode(Asn1Tag fixed, OutputStream oStream) throws IOException 
	{
    	// The add order fixes the element order of the encoded SEQUENCE and must follow the
    	// version, algorithm, content, digest layout above.
    	ASN1Sequence sq = new ASN1Sequence();
        sq.add(version);
        sq.add(digestAlgorithm);
        sq.add(encapContentInfo);
        sq.add(digest);        
    	sq.encode(fixed, oStream);
	}
	
}
