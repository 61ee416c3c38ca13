package com.melrinia.security.gepard;

import com.melrinia.security.core.SeededRandomGenerator;
import java.math.BigInteger;

/**
 * Java implementation of {@link SignEngine2} for GOST R 34.10-94 keys: the private key x
 * (0 &lt; x &lt; q, 32 bytes) and the public key y = a^x mod p (128 bytes), big-endian, as the
 * native engine hands them out.
 */
class GostSignature extends SignEngine2 {

	private static final int SEED_LENGTH = 40;

	private final SignParam signParam;
	private final SeededRandomGenerator keyMaterial;
	private byte[] privateKey;
	private byte[] publicKey;

	public GostSignature(SignParam signParam) {
		this.signParam = signParam;
		byte[] seed = new byte[SEED_LENGTH];
		new SecureRandomGenerator().nextBytes(seed);
		keyMaterial = new SeededRandomGenerator(seed);
	}

	/**
	 * Reseeds the generator the next key pair is drawn from.
	 */
	@Override
	public void setKey(byte[] key) {
		keyMaterial.reseed(key);
		privateKey = null;
		publicKey = null;
	}

	/**
	 * Generates a key pair.
	 */
	@Override
	public void prepare() {
		BigInteger q = signParam.getInternalQ();
		BigInteger x;
		byte[] bytes = new byte[32];
		do {
			keyMaterial.nextBytes(bytes);
			x = new BigInteger(1, bytes).mod(q);
		} while (x.signum() == 0);
		privateKey = Utils.justifyArray(x.toByteArray(), 32);
		publicKey = publicKeyOf(x);
	}

	/**
	 * @return the private key x of the pair made by prepare
	 */
	@Override
	public byte[] getPublicKey() {
		return privateKey;
	}

	/**
	 * @return the public key y of the pair made by prepare
	 */
	@Override
	public byte[] getSignature() {
		return publicKey;
	}

	@Override
	public SignParamsSpec getSignParams() {
		return signParam;
	}

	/**
	 * @return the public key of the private key given, reduced modulo q
	 */
	@Override
	public byte[] computeSignature(byte[] data) {
		return publicKeyOf(new BigInteger(1, data).mod(signParam.getInternalQ()));
	}

	private byte[] publicKeyOf(BigInteger x) {
		return Utils.justifyArray(signParam.getInternalA().modPow(x, signParam.getInternalP()).toByteArray(), 128);
	}
}
