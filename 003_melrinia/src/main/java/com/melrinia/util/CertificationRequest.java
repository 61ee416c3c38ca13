/*
 * Holds a certification request as its signed info, signature algorithm and signature bits. One
 * constructor takes a ready signature, while the other signs the encoded info with a
 * SignatureAdapter and takes the algorithm from that adapter. The verify method re-encodes the
 * info and checks it against the stored signature. The encode method writes the info, algorithm
 * and signature as one ASN.1 sequence. The static decode method parses bytes through the shared
 * DECODER and wraps any DecodingException in a PKIXException.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class CertificationRequest extends PrimitiveBase
{
	private final CertificationRequestInfo info;
	private final BitString signature;
	private final AlgorithmIdentifier algId;

	public CertificationRequest( CertificationRequestInfo info, AlgorithmIdentifier algId, BitString signature )
	{
		super(CertificationRequest.class);
		debug("info = " + info
				+ ", algId = " + algId
				+ ", signature = " + signature);
		PKIXUtils.verifyNotNull(info, algId, signature);

		this.info = info;
		this.algId = algId;
		this.signature = signature;
	}

	public CertificationRequest( CertificationRequestInfo info, SignatureAdapter adapter )
			throws CryptoException
	{
		super(CertificationRequest.class);
		debug("info = " + info
				+ ", adapter = " + adapter );
		PKIXUtils.verifyNotNull(info, adapter);

		this.info = info;
		this.algId = adapter.getSignatureAlgorithm();
		// The signature covers the encoded info, so verify must encode the info the same way to
		// succeed.
		byte[] sig = adapter.sign( info.encode() );
		this.signature = CryptoConverter.signBytes2BitString( algId, sig );
	}

	public boolean verify( VerifyAdapter adapter ) throws DecodingException, CryptoException
	{
		debug("adapter=" + adapter);
		PKIXUtils.verifyNotNull(adapter);

		// The signature bits are turned back into bytes using the adapter's algorithm, not the
		// stored algId.
		return adapter.verify( info.encode(),
				CryptoConverter.signBitString2Bytes( adapter.getSignatureAlgorithm(), signature ) );
	}

	public CertificationRequestInfo getInfo()
	{
		return info;
	}

	/**
	 * Get signature algorithm
	 */
	public AlgorithmIdentifier getAlgorithmId()
	{
		return algId;
	}

	public byte[] getSignatureBytes()
	{
		return( signature.getBytes() );
	}

	public void encode( Asn1Tag tag, OutputStream out ) throws IOException
	{
		ASN1Sequence seq = new ASN1Sequence();
		// The order of these add calls sets the order of elements in the encoded sequence.
		seq.add( info );
		seq.add( algId );
		seq.add( signature );
		seq.encode( tag, out );
	}

	public final static Decoder2 DECODER = new SignatureParser();

	public static CertificationRequest decode( byte[] data ) throws PKIXException
	{
		try
		{
			return( (CertificationRequest) BerUtil.decode( DECODER, data ) );
		}
		catch( DecodingException e )
		{
            throw new PKIXException( PKIXException.INCORRECT_DECODING_ASN1, e );
        }
	}

	public String toString()
	{
		return "CertificationRequest [info=" + info + ", signature=" + signature + ", algId=" + algId + "]";
	}

}
