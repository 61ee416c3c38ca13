/*
 * Works like the 256-bit signer but with 16-word buffers, 64-byte r and s halves and a 128-byte
 * signature. It accepts hashes of either 32 or 64 bytes. A setup call picks signing (PrivateKey3)
 * or verification (PublicKey2) and clears the opposite key. Curve helpers are rebuilt only when
 * the key's parameters change. Each call works in shared field buffers, so one instance serves one
 * call at a time.
 */
package com.melrinia.security.core;

public final class HashSigner512 {
	private final int r[], s[];
	private final int e[];
	private final byte[] rBytes, sBytes;
	private final int scalar[];
	private final int u1[], u2[];
	private final int z[];
	private final int v[];
	private final CurvePoint addResult;
	private final int a[];
	private EllipticCurveParameters curve;
	private EcPointMultiplier pointMultiplier;
	private MontgomeryField modularField;
	private PrivateKey3 privateKey;
	private CurvePoint publicKey;
	private SeededRandomGenerator key;

	public HashSigner512() {
		r = new int[64 >>> 2];
		s = new int[64 >>> 2];
		e = new int[64 >>> 2];
		scalar = new int[64 >>> 2];
		u1 = new int[64 >>> 2];
		u2 = new int[64 >>> 2];
		z = new int[64 >>> 2];
		v = new int[64 >>> 2];
		rBytes = new byte[64];
		sBytes = new byte[64];
		// The buffer a holds 32 words, double the width of the rest, and feeds every
		// montgomeryReduce.
		a = new int[(64 << 1) >>> 2];
		addResult = new CurvePoint(new int[64 >>> 2], new int[64 >>> 2]);
		privateKey = null;
		publicKey = null;
	}

	public final void setupSign(PrivateKey3 privateKey,
			SeededRandomGenerator random) {
		if (!privateKey.getParams().equals(curve)) {
			curve = privateKey.getParams();
			pointMultiplier = new EcPointMultiplier(curve);
			modularField = new MontgomeryField(curve.getLimbsD());
		}
		key = random;
		this.privateKey = privateKey;
		this.publicKey = null;
	}

	public final byte[] sign(byte[] hash) {
		if (privateKey == null)
			if (publicKey == null)
				throw new IllegalStateException("instance was not initialized");
			else
				throw new IllegalStateException(
						"instance is initialized for verification of digital signature");
		// Both 32-byte and 64-byte hashes are loaded into the same 32-word buffer a before
		// reduction.
		if (hash.length != (256 >>> 3) && hash.length != (512 >>> 3))
			throw new IllegalArgumentException("wrong hash length");
		CurvePoint basePoint = curve.getBasePoint();
		MultiPrecisionMath provider = modularField.getNatOps();
		Utils.fromByteArray(hash, a);
		modularField.montgomeryReduce(a, e);
		// A hash that reduces to zero is treated as one, both here and in verify, so that e always
		// has an inverse.
		if (MultiPrecisionMath.equals(e, provider.getZeroVec()))
			Utils.copy(provider.getOneVec(), e);
		for (;;) {
			// A new random scalar is drawn on each pass. r is the reduced x-coordinate of scalar
			// times the base point, and a zero r means another pass.
			provider.randomBelowFrom(key, modularField.getModulus(), scalar);
			pointMultiplier.multiply(basePoint, scalar, addResult);
			Utils.copy(addResult.getX(), a);
			modularField.montgomeryReduce(a, r);
			if (provider.equals(r, provider.getZeroVec()))
				continue;
			// s = r*privateScalar + e*scalar, computed with scalar reused as scratch for e*scalar,
			// then wiped; a zero s restarts with a fresh scalar.
			modularField.multiplyAndReduce(r, privateKey.getScalar(), s);
			modularField.multiplyAndReduce(e, scalar, scalar);
			modularField.addMod(s, scalar, s);
			Utils.clean(scalar);
			if (MultiPrecisionMath.equals(s, provider.getZeroVec()))
				continue;
			// The 128-byte signature is laid out as r in bytes 0-63 and s in bytes 64-127.
			byte[] signature = new byte[128];
			Utils.toByteArray(r, rBytes);
			Utils.toByteArray(s, sBytes);
			System.arraycopy(rBytes, 0, signature, 0, 64);
			System.arraycopy(sBytes, 0, signature, 64, 64);
			return signature;
		}
	}

	public final void setupVerify(PublicKey2 publicKey) {
		if (!publicKey.getParams().equals(curve)) {
			curve = publicKey.getParams();
			pointMultiplier = new EcPointMultiplier(curve);
			modularField = new MontgomeryField(curve.getLimbsD());
		}
		this.publicKey = publicKey.getPoint();
		privateKey = null;
	}

	public final boolean verify(byte[] hash, byte[] signature) {
		if (publicKey == null)
			if (privateKey == null)
				throw new IllegalStateException("instance was not initialized");
			else
				throw new IllegalStateException(
						"instance is initialized for generation of digital signature");
		if (hash.length != 32 && hash.length != (512 >>> 3))
			throw new IllegalArgumentException("wrong hash length");
		if (signature.length != 128)
			throw new IllegalArgumentException("wrong sign length");
		CurvePoint basePoint = curve.getBasePoint();
		MultiPrecisionMath provider = modularField.getNatOps();
		System.arraycopy(signature, 0, rBytes, 0, 64);
		Utils.fromByteArray(rBytes, r);
		System.arraycopy(signature, 64, sBytes, 0, 64);
		Utils.fromByteArray(sBytes, s);
		// Values of r or s that are zero or not below the modulus fail at once with false.
		if ((provider.compareMagnitude(r, modularField.getModulus()) < 0)
				&& (provider.compareMagnitude(s, modularField.getModulus()) < 0)
				&& (provider.compareMagnitude(r, provider.getZeroVec()) > 0)
				&& (provider.compareMagnitude(s, provider.getZeroVec()) > 0)) {
		} else
			return false;
		Utils.fromByteArray(hash, a);
		modularField.montgomeryReduce(a, e);
		if (MultiPrecisionMath.equals(e, provider.getZeroVec()))
			Utils.copy(provider.getOneVec(), e);
		// u1 = s/e and u2 = -(r/e), both mod the modulus. For a valid pair, u1*G + u2*Q collapses
		// to scalar*G, so its reduced x matches r.
		modularField.modInverse(e, z);
		modularField.multiplyMod(z, s, u1);
		modularField.multiplyMod(z, r, u2);
		modularField.subMod(provider.getZeroVec(), u2, u2);
		pointMultiplier.multiplySum(basePoint, u1, publicKey, u2, addResult);
		Utils.copy(addResult.getX(), a);
		modularField.montgomeryReduce(a, v);
		if (MultiPrecisionMath.equals(v, r))
			return true;
		else
			return false;
	}

}
