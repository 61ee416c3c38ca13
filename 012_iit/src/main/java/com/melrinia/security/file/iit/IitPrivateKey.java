/*
 * Presents a DSTU 4145 private key read from an IIT key file as a FilePrivateKey. The constructor
 * derives the public key from the truncated private scalar and swaps the compressed point to
 * little-endian. It then wraps the point with the ONB or PB little-endian OID into a
 * SubjectPublicKeyInfo. That structure later backs getSubjectPublicKeyBytes, getSignEngine and the
 * algorithm choice in getParams. Metadata setters do nothing, getters return fixed values, and
 * changePassword and delete throw UnsupportedOperationException.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.KeyStorage;
import com.melrinia.security.SignEngine;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SBox;
import com.melrinia.security.file.FilePrivateKey;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.util.PolicyOid;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Приватный ключ IIT
 */
public final class IitPrivateKey extends FilePrivateKey {
	/**
	 * Constructor rejects any params other than DSTU4145ECSignParams with a RuntimeException, so
	 * every live instance has key material derived from a binary curve.
	 */
	private final IitFileStorage storage;
	/**
	 * Holds the caller's array itself rather than a copy, so clear zeroes the caller's bytes too;
	 * the field is null after clear.
	 */
	private byte[] privateKey;
	private final SignParamsSpec params;
	private final SBox sBox;
	private final SubjectPublicKeyInfo keyMaterial;

	IitPrivateKey(IitFileStorage storage, byte[] privateKey, SignParamsSpec params, SBox sBox) {
		this.storage = storage;
		this.privateKey = privateKey;
		this.params = params;
		this.sBox = sBox;

		SignParamsSpec pkParams = params;
		if (pkParams instanceof DSTU4145ECSignParams) {
			DSTU4145ECSignParams dstuParams = (DSTU4145ECSignParams) pkParams;
			DSTU4145ECParams curve = dstuParams.getParams();

			// Derivation uses the value returned by truncatePrivateKey, while the field keeps the
			// bytes exactly as passed in.
			DSTU4145PrivateKey pk = new DSTU4145PrivateKey(curve, Utils.truncatePrivateKey(privateKey, curve));
			byte[] publicKey = DstuKeyPairGenerator.derivePublicKey(pk).getCompressed();

			// The compressed point is kept little-endian, as the little-endian identifiers below
			// store it.
			byte[] littleEndianKey = PKIXUtils.swap(publicKey);
			// getParams repeats this same isONB choice, so the key and the parameter identifiers
			// always agree.
			PolicyOid algorithm = (curve.isONB()) ? OidUA.PKI_DSTU4145_ONB_LE : OidUA.PKI_DSTU4145_PB_LE;

			keyMaterial = SignatureAlgorithms.createPublicKey(algorithm, curve, sBox, littleEndianKey);
		} else {
			throw new RuntimeException("Unknown public key params");
		}
	}

	/**
	 * Keypair and system ids are not tracked: the getters return -1 and the setters ignore their
	 * argument.
	 */
	public final long getKeypairId() {
		return -1;
	}

	public final void setKeypairId(long keypairId) {
	}

	public final int getSystemId() {
		return -1;
	}

	public final void setSystemId(int systemId) {
	}

	public final String getName() {
		return "IIT Private Key";
	}

	public final void setName(String name) {
	}

	public final String getSystemName() {
		return "";
	}

	public final void setSystemName(String sysName) {
	}

	/**
	 * Returns a new empty Vector on each call, consistent with isCertificatesSupported returning
	 * false.
	 */
	public final Vector getCertificates() {
		return new Vector(0);
	}

	public final void setCertificates(Vector certificates) {
	}

	public final KeyStorage getKeyStorage() {
		return storage;
	}

	public final void setDate(Date date) {
	}

	public final Date getDate() {
		// No date is kept, so callers always get null.
		return null;
	}

	public final byte[] getSubjectPublicKeyBytes() {
		return keyMaterial.encode();
	}

	public final boolean isAvailable() {
		return true;
	}

	public final boolean hasPassword() {
		return true;
	}

	public final boolean isCertificatesSupported() {
		return false;
	}

	public final void changePassword(char[] oldPwd, char[] newPwd) {
		throw new UnsupportedOperationException("IITKeystore doesn't support key modifying.");
	}

	public final void store() {
	}

	public final void delete() {
		throw new UnsupportedOperationException("IITKeystore doesn't support key modifying.");
	}

	/**
	 * A second call sees null and does nothing.
	 */
	public final void clear() {
		if (privateKey != null) {
			Arrays.fill(privateKey, (byte)0);
			privateKey = null;
		}
	}

	public final SignEngine getSignEngine() {
		try {
			// The algorithm identifier is rebuilt from the OID in keyMaterial, so signing uses the
			// little-endian algorithm chosen in the constructor.
			return new SignEngine(SignatureAlgorithms.createVerifier(privateKey, new AlgorithmIdentifier(keyMaterial.getAlgorithmIdentifier().getAlgorithm()), keyMaterial));
		} catch (Asn1ParseException e) {
			e.printStackTrace();
		}

		// Reached only after an Asn1ParseException, so callers must handle a null engine.
		return null;
	}

	public final byte[] getParams() {
		SignParamsSpec pkParams = params;
		if (pkParams instanceof DSTU4145ECSignParams) {
			DSTU4145ECParams curve = ((DSTU4145ECSignParams) pkParams).getParams();

			// The sign algorithm is rebuilt from the curve and sBox on every call rather than
			// cached.
			return SignatureAlgorithms.createSignAlgorithm(curve.isONB() ? OidUA.PKI_DSTU4145_ONB_LE : OidUA.PKI_DSTU4145_PB_LE, curve, sBox).encode();
		} else {
			throw new RuntimeException("Unknown private key params");
		}
	}
}
