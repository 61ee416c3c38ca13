package com.melrinia.security.gepard;

import java.math.BigInteger;

/**
 * Java implementation of {@link SignVerifier} for GOST R 34.10-94: initialize takes the private
 * key x, update the public key y; the signature is r and s, 32 bytes each, big-endian, and the
 * hash is read as a big-endian integer.
 */
class GostSigner extends SignVerifier {

	private final SignParam signParam;
	private final SecureRandomGenerator random = new SecureRandomGenerator();
	private BigInteger privateKey;
	private BigInteger publicKey;

	public GostSigner(SignParam signParam) {
		this.signParam = signParam;
	}

	@Override
	public void initialize(byte[] key) {
		privateKey = new BigInteger(1, key).mod(signParam.getInternalQ());
	}

	@Override
	public void update(byte[] key) {
		publicKey = new BigInteger(1, key);
	}

	private BigInteger hashValue(byte[] hash, BigInteger q) {
		BigInteger e = new BigInteger(1, hash).mod(q);
		return e.signum() == 0 ? BigInteger.ONE : e;
	}

	@Override
	public byte[] sign(byte[] hash) {
		BigInteger p = signParam.getInternalP();
		BigInteger q = signParam.getInternalQ();
		BigInteger e = hashValue(hash, q);
		byte[] bytes = new byte[32];
		BigInteger r, s;
		do {
			BigInteger k;
			do {
				random.nextBytes(bytes);
				k = new BigInteger(1, bytes).mod(q);
			} while (k.signum() == 0);
			r = signParam.getInternalA().modPow(k, p).mod(q);
			s = privateKey.multiply(r).add(k.multiply(e)).mod(q);
		} while (r.signum() == 0 || s.signum() == 0);
		byte[] signature = new byte[64];
		System.arraycopy(Utils.justifyArray(r.toByteArray(), 32), 0, signature, 0, 32);
		System.arraycopy(Utils.justifyArray(s.toByteArray(), 32), 0, signature, 32, 32);
		return signature;
	}

	@Override
	public boolean verify(byte[] hash, byte[] sign) {
		BigInteger p = signParam.getInternalP();
		BigInteger q = signParam.getInternalQ();
		byte[] half = new byte[32];
		System.arraycopy(sign, 0, half, 0, 32);
		BigInteger r = new BigInteger(1, half);
		System.arraycopy(sign, 32, half, 0, 32);
		BigInteger s = new BigInteger(1, half);
		if (r.signum() == 0 || r.compareTo(q) >= 0 || s.signum() == 0 || s.compareTo(q) >= 0) {
			return false;
		}
		BigInteger v = hashValue(hash, q).modPow(q.subtract(BigInteger.valueOf(2)), q);
		BigInteger z1 = s.multiply(v).mod(q);
		BigInteger z2 = q.subtract(r).multiply(v).mod(q);
		BigInteger u = signParam.getInternalA().modPow(z1, p).multiply(publicKey.modPow(z2, p)).mod(p).mod(q);
		return u.equals(r);
	}
}
