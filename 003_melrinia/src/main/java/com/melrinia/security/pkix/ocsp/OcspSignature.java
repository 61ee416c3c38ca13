/*
 * Holds an OCSP signature made of an algorithm identifier, the signature bit string and an
 * optional certificate chain, and encodes them as a sequence. One constructor wraps values that
 * were already decoded, and the other signs the encoded TbsRequest through a SignatureAdapter.
 * verify encodes the TbsRequest again and checks it against the stored bits, so signer and
 * verifier must encode the request the same way.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateChain;

import java.io.IOException;
import java.io.OutputStream;

public class OcspSignature extends PrimitiveBase
{

	private AlgorithmIdentifier algorithmId;
	private BitString signature;
	private CertificateChain certs;
	
	
	public static final Decoder2	decoder = new SignedDataParser();
	
	
	public OcspSignature(AlgorithmIdentifier algId, BitString signature)
	{
		super(OcspSignature.class);

		debug("algId = " + algId + ", signature = " + signature);
		
		// Both values are required, while certs stays null until setCerts is called.
		PKIXUtils.verifyNotNull(algId, signature);
		
		this.algorithmId = algId;
		this.signature = signature;
	}


	public OcspSignature(TbsRequest req, SignatureAdapter adapter) throws CryptoException
	{
		super(OcspSignature.class);

		debug("req = " + req + ", adapter = " + adapter);

		PKIXUtils.verifyNotNull(adapter, req);
		
		// The algorithm comes from the adapter, so the stored identifier matches the one that
		// produced the bytes.
		algorithmId = adapter.getSignatureAlgorithm();
		
		byte[] signatureBytes = adapter.sign(req.encode());
		
		// The raw signature bytes are turned into the BitString form for the chosen algorithm.
		this.signature = CryptoConverter.signBytes2BitString(algorithmId, signatureBytes);
	}


	public boolean verify(TbsRequest req, VerifyAdapter adapter) throws CryptoException
	{
		debug(    "adapter = " + adapter + ", "
				+ "req = " + req);

		PKIXUtils.verifyNotNull(adapter, req);
		
		try
		{
			// Conversion uses the verifier's algorithm, not the stored algorithmId, and a
			// DecodingException from it is rethrown as CryptoException.
			byte[] signatureBytes = CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature);
			
			return adapter.verify(req.encode(), signatureBytes);
		}
		catch (DecodingException e)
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


	public CertificateChain getCerts()
	{
		return certs;
	}


	public void setCerts(CertificateChain certs)
	{
		debug("certs = " + certs);

		// Null is accepted here, unlike in the other setters, because the certificate chain is
		// optional.
		this.certs = certs;
	}


	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException
	{
		ASN1Sequence signingData = new ASN1Sequence();
		
		signingData.add(algorithmId);
		signingData.add(signature);
		// certs goes last, under explicit tag [0], after the algorithm and the signature.
		signingData.addExplicit(Asn1Tag.valueOf(0), certs);
		
		signingData.encode(tag, out);
	}


	@Override
	public String toString()
	{
		return "Signature [algId=" + algorithmId + ", signature=" + signature + ", certs=" + certs + "]";
	}
}
