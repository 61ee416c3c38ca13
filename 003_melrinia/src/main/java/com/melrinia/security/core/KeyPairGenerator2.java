/*
 * Generates a key pair by drawing a random 8-word exponent from the seeded generator and deriving
 * the public point as the curve's base point times that exponent. generate must be called before
 * either key getter, which otherwise throw, and each call replaces both keys.
 */
package com.melrinia.security.core;

public final class KeyPairGenerator2
{
  private RsaPrivateKeyHolder keyPair = null;
  private EcPublicKey publicKey = null;
  private Curve params;
  private SeededRandomGenerator seed;
  
  public KeyPairGenerator2(Curve params, SeededRandomGenerator seed)
  {
    this.seed = seed;
    this.params = params;
  }
  
  public final void generate()
  {
    int[] q = params.getLimbsD();
    MultiPrecisionMath mpmath = new MultiPrecisionMath(8);
    int[] qsubtwo = new int[8];
    // The draw is bounded by q minus two and then raised by one, so a drawn zero becomes exponent
    // 1 rather than zero.
    mpmath.subtractInto(q, mpmath.getTwoVec(), qsubtwo);
    int[] exponent = new int[8];
    mpmath.randomBelowFrom(seed, qsubtwo, exponent);
    mpmath.addInto(exponent, mpmath.getOneVec(), exponent);
    keyPair = new RsaPrivateKeyHolder(params, exponent);
    publicKey = derivePublicKey(keyPair);
  }
  
  public final RsaPrivateKeyHolder getPrivateKey()
  {
    if (keyPair == null) {
      throw new IllegalStateException("key pair were not generated");
    }
    return keyPair;
  }
  
  public final EcPublicKey getPublicKey()
  {
    if (publicKey == null) {
      throw new IllegalStateException("key pair were not generated");
    }
    return publicKey;
  }
  
  public final Curve getParameters()
  {
    return params;
  }
  
  public static EcPublicKey derivePublicKey(RsaPrivateKeyHolder ecPrivateKey)
  {
    Curve curve = ecPrivateKey.getParams();
    EcPointMultiplier mul = new EcPointMultiplier(curve);
    CurvePoint P = curve.getBasePoint();
    // Both coordinates start at the field's Montgomery one only as a holder for the product that
    // multiply writes into Q.
    CurvePoint Q = new CurvePoint(mul.getField().getMontOne(), mul.getField().getMontOne());
    mul.multiply(P, ecPrivateKey.getExponent(), Q);
    return new EcPublicKey(curve, Q);
  }
}
