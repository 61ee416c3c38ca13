/*
 * Generates an elliptic-curve key pair for the given curve parameters. generate() draws a private
 * scalar from the supplied random source in 8-int multi-precision words, then multiplies the
 * curve's base point by that scalar to get the public point. Both getters throw
 * IllegalStateException until generate() has run. derivePublicKey is static and can rebuild the
 * public point from any existing private key.
 */
package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.SeededRandomGenerator;

import com.melrinia.security.core.CurvePoint;

public final class EcKeyPairGen {
	private final SeededRandomGenerator random;
	private RsaPrivateKey privateKey = null;
	private EcPublicKey  publicKey = null;

	private final GOST3410ECParams params;
	
	public EcKeyPairGen(GOST3410ECParams params, SeededRandomGenerator random) {
		this.random = random;		
		this.params = params;
	}
	

	public void generate() {
		// Works in 8-int MultiPrecisionMath words, so the curve order must fit that width.
		int[] x = params.getOrder();
		MultiPrecisionMath bg = new MultiPrecisionMath(8); 
		int[] y = new int[8];
			
		// y = order - 1, the bound handed to the random draw below.
		bg.subtractInto(x, bg.getOneVec(), y);
		int[] d = new int[8]; 
		bg.randomBelowFrom(random, y, d);		
		// One is added after the draw, so d is the random value shifted by one
		// rather than the raw draw.
		bg.addInto(d, bg.getOneVec(), d);		
		privateKey = new RsaPrivateKey(params, d);
		publicKey = derivePublicKey(privateKey);
	}
	
	public RsaPrivateKey getPrivateKey() {
		if(privateKey != null) {
			return privateKey;
		}
		throw new IllegalStateException("key pair were not generated");
	}
	
	public EcPublicKey getPublicKey() {
		if(publicKey != null) {
			return publicKey;
		}
		throw new IllegalStateException("key pair were not generated");
		
	}
	
	public GOST3410ECParams getParams() {
		return params;
	}
	
	public static EcPublicKey derivePublicKey(RsaPrivateKey privateKey) {
		GOST3410ECParams params = privateKey.getParams(); 
		PointMultiplier mul = new PointMultiplier(params);
		CurvePoint P = params.getBasePoint();

		// The result starts as the point whose coordinates are both the field's zero, and multiply
		// writes the product into it.
		CurvePoint result = new CurvePoint(mul.getField().getZero(), mul.getField().getZero());

		// The public point is the private scalar times the base point.
		mul.multiply(P, privateKey.getPrivateExponentInts(), result);

		return new EcPublicKey(params, result);
	}
}
