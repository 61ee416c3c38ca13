package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.BitString;
import com.melrinia.security.asn1.Decoder;
import com.melrinia.security.asn1.Sequence;
import com.melrinia.security.asn1.Tag;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.PKIXObject;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Signature block: algorithm, signature bits, and an optional certificate list encoded under
 * explicit [0].
 */
public class OcspSignature extends PKIXObject
{

	private AlgorithmIdentifier algorithmId;
	private BitString signature;
	private CertificateList certs;
	
	
	public static final Decoder	decoder = new SignedDataParser();
	
	
	public OcspSignature(AlgorithmIdentifier algId, BitString signature)
	{
		super(OcspSignature.class);

		debug("algId = " + algId + ", signature = " + signature);
		
		PKIXUtils.verifyNotNull(algId, signature);
		
		this.algorithmId = algId;
		this.signature = signature;
	}


	/**
	 * Signs the encoding of the request, so any later change to req invalidates this signature.
	 */
	public OcspSignature(TbsRequestHolder req, SignatureAdapter adapter) throws CryptoException
	{
		super(OcspSignature.class);

		debug("req = " + req + ", adapter = " + adapter);

		PKIXUtils.verifyNotNull(adapter, req);
		
		algorithmId = adapter.getSignatureAlgorithm();
		
		// The raw signature bytes are converted into a bit string according to the algorithm
		// before storing.
		byte[] signatureBytes = adapter.sign(req.encode());
		
		this.signature = CryptoConverter.signBytes2BitString(algorithmId, signatureBytes);
	}


	/**
	 * Recomputes the encoding of req and checks it against the stored signature using the
	 * adapter's algorithm, not the stored algorithmId.
	 */
	public boolean verify(TbsRequestHolder req, VerifyAdapter adapter) throws CryptoException
	{
		debug(    "adapter = " + adapter + ", "
				+ "req = " + req);

		PKIXUtils.verifyNotNull(adapter, req);
		
		try
		{
			byte[] signatureBytes = CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature);
			
			return adapter.verify(req.encode(), signatureBytes);
		}
		catch (ASN1Exception e)
		{
			throw new CryptoException(e);
		}
	}


	public AlgorithmIdentifier getAlgorithmId()
	{
		return algorithmId;
	}


	public void setAlgorithmId(AlgorithmIdentifier algId)
	{
		debug("algId = " + algId);

		PKIXUtils.verifyNotNull(algId);
		
		this.algorithmId = algId;
	}


	public BitString getSignature()
	{
		return signature;
	}


	public void setSignature(BitString signature)
	{
		debug("signature = " + signature);

		PKIXUtils.verifyNotNull(signature);
		
		this.signature = signature;
	}


	public CertificateList getCerts()
	{
		return certs;
	}


	/**
	 * Unlike the other setters, null is accepted here because the certificate list is optional.
	 */
	public void setCerts(CertificateList certs)
	{
		debug("certs = " + certs);

		this.certs = certs;
	}


	@Override
	public void encode(Tag tag, OutputStream out) throws IOException
	{
		Sequence signingData = new Sequence();
		
		signingData.add(algorithmId);
		signingData.add(signature);
		signingData.addExplicit(Tag.contextSpecific(0), certs);
		
		signingData.encode(tag, out);
	}


	@Override
	public String toString()
	{
		return "Signature [algId=" + algorithmId + ", signature=" + signature + ", certs=" + certs + "]";
	}
}
