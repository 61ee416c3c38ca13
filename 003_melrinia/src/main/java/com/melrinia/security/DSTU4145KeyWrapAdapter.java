/*
 * Wraps a key for a certificate subject. It first agrees a shared secret by DSTU 4145 between an
 * issuer private key and the subject's public key, then wraps privateKeyBytes with GOST 28147
 * under that secret. The constructor chooses the issuer key. If the subject certificate's
 * algorithm identifier equals params, the caller's issuerPrivateKey is used and getPublicKey
 * returns null. Otherwise, for params under the PKI_DSTU4145_WITH_GOST3411 branch, it generates a
 * fresh key pair and exposes that pair's public key. wrap later accepts only certificates whose
 * identifier equals params.
 */
package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145KeyAgreement;
import com.melrinia.security.core.SboxSource;
import com.melrinia.security.core.GOST28147KeyWrapper;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.DSTU4145KeyPairGenerator;
import com.melrinia.security.core.SboxRound;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.WrapAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

class DSTU4145KeyWrapAdapter implements WrapAdapter {
	
	/**
	 * Passed to the wrapper as the key being wrapped, on every wrap call.
	 */
	private final byte[] privateKeyBytes;
	
	/**
	 * Null when the caller's issuer key is used, otherwise the public half of the generated pair,
	 * so a non-null getPublicKey result shows that a pair was made.
	 */
	private com.melrinia.security.asn1.BitString publicKey;
	
	/**
	 * Encoded issuer private key for agreement, either the caller's or the generated one.
	 */
	private byte[] issuerPrivateKey;
	
	private final AlgorithmIdentifier paramsIdentifier;
	
	/**
	 * Given unchanged to the key wrapper on each wrap.
	 */
	private final byte[] ukm;
	
	DSTU4145KeyWrapAdapter(byte[] privateKeyBytes, byte[] issuerPrivateKey, Certificate subjectCert, byte[] ukm, AlgorithmIdentifier params) throws CryptoException  {
		this.privateKeyBytes = privateKeyBytes;
		this.ukm = ukm;
		this.paramsIdentifier = params;
		try {
			AlgorithmIdentifier subjectAlgorithm = subjectCert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier();
			// Matching parameters let the caller's key agree with the subject's key directly, so
			// no new pair is needed.
			if (subjectAlgorithm.equals(params)) {
				this.issuerPrivateKey = issuerPrivateKey;
				this.publicKey = null;
			}
			else {
                // параметры отличаются: генерируем новую пару ключей на параметрах params
                if (params.getAlgorithm().checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                    GepardManager.getInstance();
                    DSTU4145Params dstuParams = GepardManager.getDSTU4145Params(params);
                    DSTU4145ECParams ecPrivateParams = GepardManager.getDSTU4145EcParams(params.getAlgorithm(), dstuParams);
                    DSTU4145KeyPairGenerator keyGen = new DSTU4145KeyPairGenerator(ecPrivateParams, GepardManager.secureRandom);
                    // Must run before getPublicKey and getPrivateKey below, which read the
                    // generated pair.
                    keyGen.generateKeyPair();
                    // извлекаем открытый ключ и переводим представление в BE
                    byte[] publicKeyBytes = PKIXUtils.swap(keyGen.getPublicKey().getEncoded());
                    // сохраняем секретный ключ в байтовом виде
                    this.issuerPrivateKey = keyGen.getPrivateKey().getEncoded();
                    
                    this.publicKey = GepardManager.convertPubKeyBytesToBitString(params.getAlgorithm(), publicKeyBytes);
                }
                else throw new CryptoException("Unsupported paramsAID");
			}
		}
		catch (PKIXException ex) {
			// Certificate or parameter lookup errors surface as CryptoException.
			throw new CryptoException (ex);
		}
	}
	
	@Override
	public com.melrinia.security.asn1.BitString getPublicKey() {
		return this.publicKey;
	}
	
	@Override
	public byte[] wrap(Certificate subjectCert) throws CryptoException {
		try {
			AlgorithmIdentifier subjectAlgorithm = subjectCert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier();
			// The issuer key was chosen or generated for params, so a subject on other parameters
			// is refused here.
			if (!subjectAlgorithm.equals(this.paramsIdentifier)) {
				throw new CryptoException("Different subject params occured");
			}
			else {
				DSTU4145PublicKey subjectPublicKey = GepardManager.getDSTU4145PublicKey(subjectCert);
				DSTU4145ECParams subjectPublicParams = subjectPublicKey.getParams();
				DSTU4145PrivateKey issuerPrivateKeyParams;
				try {
					// The stored key is truncated to the subject's curve parameters; any failure,
					// such as a key that does not fit them, becomes a CryptoException.
					issuerPrivateKeyParams = new DSTU4145PrivateKey(subjectPublicParams, Utils.truncatePrivateKey(this.issuerPrivateKey, subjectPublicParams));
				}
				catch (Exception ex) {
					throw new CryptoException ("Does not correspond issuerPrivKey for subjectCert params");
				}
				
				DSTU4145KeyAgreement agreement = new DSTU4145KeyAgreement();
				agreement.init(issuerPrivateKeyParams, null);
				agreement.doPhase(subjectPublicKey);
				// Secret from issuer private key and subject public key; it keys the wrapper
				// below.
				byte[] sharedSecret = agreement.generateSecret();
				
				// Вычисляем ID используемых параметров ГОСТ 28147-89 из соответствия Key Encryption Key -> OID
				GepardManager.getInstance();
				// S-box parameters come from the subject's algorithm identifier, the same one
				// checked above.
				SboxSource gost28147params = GepardManager.getGOST28147CipherParams(subjectCert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier());

				// Засовываем это все в GOST28147KeyWrapper
				GOST28147KeyWrapper wrapper = new GOST28147KeyWrapper();
				// The wrapper takes the shared secret as its key, the ukm, the encoded
				// GOST28147_WRAP OID and the shared random source.
				wrapper.init(gost28147params, sharedSecret, ukm, OidUA.GOST28147_WRAP.encode(), GepardManager.secureRandom);
				return wrapper.wrap(new SboxRound(this.privateKeyBytes));
			}
		} catch (PKIXException ex) {
			throw new CryptoException (ex);
		}
	}

	@Override
	public AlgorithmIdentifier getSignatureAlgorithm() {
		// Returns the constructor's params, which both chose the issuer key and gate every wrap.
		return this.paramsIdentifier;
	}

}
