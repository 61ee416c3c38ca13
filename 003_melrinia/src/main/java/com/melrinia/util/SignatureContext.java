package com.melrinia.util;

import com.melrinia.security.GepardManager;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.DigestParamsSpec;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.sinker.SinkerException;

/**
 * The verifying key of a client certificate with the parameters to check its signatures.
 * <p>With the subject public key info (DER) the key, the signature parameters and the hash S-box
 * come from its algorithm identifier; without it the key is the certificate's
 * BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY (hex) on the current factory's default parameters.
 * Keys are handed over big-endian, as the gepard verifiers take them.
 */
public class SignatureContext {
	private XmlElement certificate;
	private byte[] publicKeyInfo;
	private byte[] key;
	private SignParamsSpec signParams;
	private DigestParamsSpec digestParams;

	public void setCertificate(XmlElement certificate) {
		this.certificate = certificate;
	}

	/** The certificate XML as its Cp1251 bytes (see XmlElement.toBytes). */
	public void setCertificate(byte[] certificate) {
		try {
			this.certificate = certificate == null ? null : XmlElement.fromString(new String(certificate, "Cp1251"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setPublicKey(byte[] subjectPublicKeyInfo) {
		this.publicKeyInfo = subjectPublicKeyInfo;
	}

	public void init() throws SinkerException {
		try {
			if (publicKeyInfo != null) {
				SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKeyInfo);
				AlgorithmIdentifier algorithm = info.getAlgorithmIdentifier();
				key = PKIXUtils.swap(GepardManager.getPublicKeyBytes(info));
				signParams = GepardManager.getSignParamSpec(algorithm);
				digestParams = new CipherParam(GepardManager.getGOST28147CipherParams(algorithm).toRows());
				return;
			}
			XmlElement keyElement = certificate == null ? null : certificate.selectFirst("BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY");
			if (keyElement == null) {
				throw new SinkerException(4, Messages.getMessage("MissingCertificateKey"));
			}
			key = CodecUtils.fromHexString(keyElement.getText().trim());
			signParams = CryptoFactory.getInstance().getSignParamSpec();
			digestParams = CipherParam.getDefault();
		} catch (SinkerException e) {
			throw e;
		} catch (Exception e) {
			throw new SinkerException(4, Messages.getMessage("signature.error"), e);
		}
	}

	public void prepare() throws SinkerException {
		init();
	}

	public byte[] getPublicKey() {
		return key;
	}

	public byte[] getKey() {
		return key;
	}

	public SignParamsSpec getSignAlgorithm() {
		return signParams;
	}

	public SignParamsSpec getSignParams() {
		return signParams;
	}

	public DigestParamsSpec getDigestAlgorithm() {
		return digestParams;
	}
}
