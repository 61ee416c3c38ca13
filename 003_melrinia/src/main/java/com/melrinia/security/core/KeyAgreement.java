/*
 * Derives a shared secret from a local private exponent and a remote public point on the same
 * curve. init must run first to record the curve, its cofactor and the key holder; agree then
 * scales the remote point by the cofactor, rejects infinity, applies the exponent and returns the
 * x coordinate as bytes.
 */
package com.melrinia.security.core;

public final class KeyAgreement
{
  private int[] cofactor;
  private Curve curveParams;
  private RsaPrivateKeyHolder keyPair = null;
  
  public KeyAgreement()
  {
    curveParams = null;
  }
  
  public final void init(RsaPrivateKeyHolder keyPair)
  {
    curveParams = keyPair.getParams();
    cofactor = curveParams.computeCofactor();
    this.keyPair = keyPair;
  }
  
  public final byte[] agree(EcPublicKey remotePublicKey)
  {
    if (curveParams == null) {
      throw new IllegalStateException("instance was not initialized");
    }
    if (!curveParams.equals(remotePublicKey.getCurve())) {
      throw new IllegalArgumentException("different cryptographic parameters used for local private key and remote public key");
    }
    EcPointMultiplier multiplier = new EcPointMultiplier(curveParams);
    CurvePoint publicPoint = remotePublicKey.getPoint();
    CurvePoint preSharedKey = new CurvePoint(multiplier.getField().getMontOne(), multiplier.getField().getMontOne());
    multiplier.multiply(publicPoint, cofactor, preSharedKey);
    // A remote point that the cofactor multiplication sends to infinity is rejected before the
    // private exponent is ever used.
    if (preSharedKey.equals(multiplier.getInfinity())) {
      throw new IllegalArgumentException("invalid remote public key specified");
    }
    multiplier.multiply(preSharedKey, keyPair.getExponent(), preSharedKey);
    byte[] secret = Utils.toByteArray(preSharedKey.getX(), Curve.getByteLength());
    Utils.clean(preSharedKey.getX());
    Utils.clean(preSharedKey.getY());
    return secret;
  }
}
