package com.melrinia.security.core;

import java.math.BigInteger;
import java.util.Hashtable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.math.ec.ECPoint;

/**
 * ECDSA domain parameters over GF(p) (p, a, b, order n as in IntArrayQuadruple) with the generator
 * G: the NIST prime curves of 192, 224, 256, 384 and 521 bits, their values taken from Bouncy
 * Castle's table of named curves.
 */
public final class EcDomainParams extends IntArrayQuadruple {
	private static final Hashtable instances = new Hashtable();

	private final int wordCount;
	private final int signatureLength;
	private final CurvePoint basePoint;

	private EcDomainParams(X9ECParameters curve) {
		this(bytes(curve.getCurve().getField().getCharacteristic()), bytes(curve.getCurve().getA().toBigInteger()),
				bytes(curve.getCurve().getB().toBigInteger()), bytes(curve.getN()), curve.getG().normalize(),
				(curve.getCurve().getFieldSize() + 31) >>> 5, (curve.getN().bitLength() + 7) >>> 3);
	}

	private EcDomainParams(byte[] p, byte[] a, byte[] b, byte[] n, ECPoint g, int wordCount, int orderBytes) {
		super(p, a, b, n, wordCount);
		this.wordCount = wordCount;
		this.signatureLength = orderBytes << 1;
		this.basePoint = new CurvePoint(Utils.fromByteArray(bytes(g.getAffineXCoord().toBigInteger()), wordCount),
				Utils.fromByteArray(bytes(g.getAffineYCoord().toBigInteger()), wordCount));
	}

	private static byte[] bytes(BigInteger value) {
		return value.toByteArray();
	}

	/**
	 * The parameters of the NIST curve P-size; size is one of 192, 224, 256, 384, 521.
	 */
	public static synchronized EcDomainParams ofSize(int size) {
		EcDomainParams params = (EcDomainParams) instances.get(Integer.valueOf(size));
		if (params == null) {
			X9ECParameters curve = SECNamedCurves.getByName("secp" + size + "r1");
			if (curve == null) {
				throw new IllegalArgumentException("size must be from 192, 224, 256, 384, 521");
			}
			params = new EcDomainParams(curve);
			instances.put(Integer.valueOf(size), params);
		}
		return params;
	}

	final int getWordCount() {
		return wordCount;
	}

	/**
	 * r and s, each as long as the order in bytes.
	 */
	final int getSignatureLength() {
		return signatureLength;
	}

	final CurvePoint getBasePoint() {
		return basePoint;
	}
}
