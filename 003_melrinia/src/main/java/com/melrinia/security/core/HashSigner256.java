/*
 * Signs and verifies 32-byte hashes on an elliptic curve, producing a 64-byte signature made of r
 * followed by s. setupSign or setupVerify must be called first; each one puts the instance into
 * its mode and clears the other key. Calling sign or verify in the wrong mode throws
 * IllegalStateException. The point multiplier and the MontgomeryField over curve.getLimbsD() are
 * rebuilt only when the key's curve differs from the cached one. All arithmetic runs in
 * preallocated 8-word field buffers, so calls on one instance must not overlap.
 */
package com.melrinia.security.core;

public final class HashSigner256 {
	private final int r[], s[];
	private final int e[];
	private final byte[] rBytes, sBytes;
	private final int scalar[];
	private final int u1[], u2[];
	private final int z[];
	private final int v[];
	private final CurvePoint addResult;
	private final int a[];
	private Curve curve;
	private EcPointMultiplier pointMultiplier;
	private MontgomeryField modularField;
	private RsaPrivateKeyHolder privateKey;
	private CurvePoint publicKey;
	private SeededRandomGenerator key;

	public HashSigner256() {
		r = new int[8];
		s = new int[8];
		e = new int[8];
		scalar = new int[8];
		u1 = new int[8];
		u2 = new int[8];
		z = new int[8];
		v = new int[8];
		rBytes = new byte[32];
		sBytes = new byte[32];
		// The buffer a has 16 words, twice the others, and is the input to every montgomeryReduce
		// call.
		a = new int[8 << 1];
		addResult = new CurvePoint(new int[8], new int[8]);
		privateKey = null;
		publicKey = null;
	}

	public final void setupSign(RsaPrivateKeyHolder privateKey, SeededRandomGenerator random) {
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
				throw new IllegalStateException("instance is initialized for verification of digital signature");
		if (hash.length != (8 << 2))
			throw new IllegalArgumentException("wrong hash length");
		CurvePoint basePoint = curve.getBasePoint();
		MultiPrecisionMath provider = modularField.getNatOps();
		// The hash is loaded into a and reduced into e. A zero e becomes one, the same rule verify
		// applies, so both sides use the same e and verify can invert it.
		Utils.fromByteArray(hash, a);
		modularField.montgomeryReduce(a, e);
		if (MultiPrecisionMath.equals(e, provider.getZeroVec()))
			Utils.copy(provider.getOneVec(), e);
		for (;;) {
			// Each attempt draws a fresh scalar below the modulus, takes the x-coordinate of
			// scalar times the base point and reduces it into r; a zero r restarts the loop.
			provider.randomBelowFrom(key, modularField.getModulus(), scalar);
			pointMultiplier.multiply(basePoint, scalar, addResult);
			Utils.copy(addResult.getX(), a);
			modularField.montgomeryReduce(a, r);
			if (provider.equals(r, provider.getZeroVec()))
				continue;
			// s becomes r times the private exponent plus e times scalar, with scalar overwritten
			// by its own product. A zero s also forces a retry with a new scalar.
			modularField.multiplyAndReduce(r, privateKey.getExponent(), s);
			modularField.multiplyAndReduce(e, scalar, scalar);
			modularField.addMod(s, scalar, s);
			// The scalar is wiped right after its last use, so the value does not linger in the
			// field between calls.
			Utils.clean(scalar);
			if (MultiPrecisionMath.equals(s, provider.getZeroVec()))
				continue;
			// The output holds r's 32 bytes followed by s's 32 bytes, 64 in all.
			byte[] signature = new byte[(8 << 3)];
			Utils.toByteArray(r, rBytes);
			Utils.toByteArray(s, sBytes);
			System.arraycopy(rBytes, 0, signature, 0, 8 << 2);
			System.arraycopy(sBytes, 0, signature, (8 << 2), 8 << 2);
			return signature;
		}
	}

	public final void setupVerify(EcPublicKey publicKey) {
		if (!publicKey.getCurve().equals(curve)) {
			curve = publicKey.getCurve();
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
				throw new IllegalStateException("instance is initialized for generation of digital signature");
		if (hash.length != (8 << 2))
			throw new IllegalArgumentException("wrong hash length");
		if (signature.length != (8 << 3))
			throw new IllegalArgumentException("wrong sign length");
		CurvePoint basePoint = curve.getBasePoint();
		MultiPrecisionMath provider = modularField.getNatOps();
		System.arraycopy(signature, 0, rBytes, 0, 8 << 2);
		Utils.fromByteArray(rBytes, r);
		System.arraycopy(signature, (8 << 2), sBytes, 0, 8 << 2);
		Utils.fromByteArray(sBytes, s);
		// Any r or s outside 1 to modulus-1 is rejected before any curve arithmetic.
		if ((provider.compareMagnitude(r, modularField.getModulus()) < 0) && (provider.compareMagnitude(s, modularField.getModulus()) < 0)
				&& (provider.compareMagnitude(r, provider.getZeroVec()) > 0) && (provider.compareMagnitude(s, provider.getZeroVec()) > 0)) {
		} else
			return false;
		Utils.fromByteArray(hash, a);
		modularField.montgomeryReduce(a, e);
		if (MultiPrecisionMath.equals(e, provider.getZeroVec()))
			Utils.copy(provider.getOneVec(), e);
		// With z = 1/e, u1 = z*s and u2 = -z*r (0 minus z*r). If s = r*d + e*k and Q = d*G, then
		// u1*G + u2*Q = ((s - r*d)/e)*G = k*G, whose reduced x equals r.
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
