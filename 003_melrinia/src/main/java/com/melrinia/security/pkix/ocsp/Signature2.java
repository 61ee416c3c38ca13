/*
 * Holds a signature algorithm identifier, a signature bit string and an optional certificate
 * chain. It encodes them as one sequence, with the chain under explicit tag 0. It can be built
 * from existing values or by signing: the second constructor encodes a TbsRequest, signs those
 * bytes with a SignatureAdapter, and converts the raw result to a BitString for the adapter's
 * algorithm. verifySignature takes the reverse path, re-encoding the TbsRequest and turning the
 * stored bit string back into raw bytes before handing both to a VerifyAdapter. Algorithm and
 * signature must be non-null, while certs may be null.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateChain;

import java.io.IOException;
import java.io.OutputStream;

public class Signature2 extends PrimitiveBase {

	/** Алгоритм подписи */
	private AlgorithmIdentifier algId;

	private BitString signature;

	private CertificateChain certs;

	public static final Decoder2 DECODER = new CertIDTemplate();

	public Signature2(AlgorithmIdentifier algId, BitString signature) {
		
		super(Signature2.class);
		
		debug("algId = " + algId + ", signature = " + signature);

		PKIXUtils.verifyNotNull(algId, signature);

		this.algId = algId;
		this.signature = signature;
	}
	
	
	/** Конструирует подпись из запроса и адаптера 
	 * @throws CryptoException*/
	public Signature2(TbsRequest tbs, SignatureAdapter adapter) throws CryptoException{
		super(Signature2.class);
		
		debug("req = "+tbs + ", adapter = "+adapter);
		
		PKIXUtils.verifyNotNull(adapter, tbs);
		
		// algId comes from the adapter, so the stored algorithm is the same one used to sign and
		// to shape the BitString below.
		this.algId = adapter.getSignatureAlgorithm();
		
		// The signed bytes are tbs.encode(). verifySignature re-encodes the request the same way,
		// so the TbsRequest must be unchanged between signing and verifying for the check to pass.
		this.signature = CryptoConverter.signBytes2BitString(algId,adapter.sign(tbs.encode()));
	}
	
	
	/**
	 * Верифицирует подпись запроса
	 * @param tbs  - Подписанный запрос
	 * @param adapter - Верификатор, соотв. ключу. Ключ должен совпадать с ключом, 
	 * на котором производилось подписание
	 * @return <code>true</code> - подпись верна,
	 * <code>false</code> - иначе
	 * @throws CryptoException  
	 */
	public boolean verifySignature(TbsRequest tbs, VerifyAdapter adapter) throws CryptoException{
		debug("adapter = " + adapter + ", req = " + tbs);
		
		PKIXUtils.verifyNotNull(adapter, tbs);
		
		try {
			// The bit string is converted with the verifier's algorithm rather than the stored
			// algId, so the adapter must match the signing key and algorithm. A DecodingException
			// from that conversion is rethrown as CryptoException.
			return adapter.verify(
					tbs.encode(), 
					CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(),
							signature));
		} catch (DecodingException e) {
			throw new CryptoException(e);
		}
	}

	public AlgorithmIdentifier getAlgId() {
		return algId;
	}

	public void setAlgId(AlgorithmIdentifier algId) {
		
		debug("algId = " + algId);
		PKIXUtils.verifyNotNull(algId);

		this.algId = algId;
	}

	public BitString getSignature() {
		return signature;
	}

	public void setSignature(BitString signature) {
		
		debug("signature = " + signature);
		PKIXUtils.verifyNotNull(signature);
		
		this.signature = signature;
	}

	public CertificateChain getCerts() {
		return certs;
	}

	public void setCerts(CertificateChain certs) {
		
		debug("certs = " + certs);
		this.certs = certs;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();

		seq.add(algId);
		seq.add(signature);
		seq.addExplicitOptional(Asn1Tag.valueOf(0L), certs);

		seq.encode(tag, os);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Signature");
		sb.append(" [algId=").append(algId);
		sb.append(", signature=").append(signature);
		sb.append(", certs=").append(certs);
		sb.append("]");

		return sb.toString();
	}

}
