/*
 * Signs digests and verifies digest signatures for elliptic-curve GOST3410 keys of the 2012
 * wrapper types, using native CryptoCom calls. initSign stores the private key bytes, the curve
 * parameter id and the native context of the key's container, which sign then uses. initVerify
 * stores the public point coordinates for verify. Both init methods write the same paramId field,
 * so whichever ran last sets it.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GOST3410ECPublicKeyWrapper2012;
import com.melrinia.security.Sign;

final class CComEcGost2012Sign extends Sign {
  private byte[] privateKey;
  private byte[] qx, qy;
  private int paramId;
  private long keyContext = 0;
  private CComGOST3410PrivateKey signKey;

  public CComEcGost2012Sign() { super(CComCryptoCombine.provider2); }

  @Override
  public final void initSign(PrivateKey key) {
    if (!(key instanceof CComGOST3410PrivateKey))
      throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + key);
    CComGOST3410PrivateKey ccgkey = (CComGOST3410PrivateKey)key;
    privateKey = ccgkey.getKey();
    paramId = CComParam.getParam(((GOST3410ECParamsWrapper2012)ccgkey.getAlgParams()).getParams());
    signKey = ccgkey; // keeps the container, whose context sign uses, alive
    keyContext = ccgkey.getKeyContainer().getContext();
  }

  @Override
  public final byte[] sign(byte[] digest) {
    // The parameter id is ORed with 0x7dc0000 before the native call, and verify does the same.
    // The non-2012 signer passes the bare id.
    return CryptoCom.ECGOST_sign_digest(keyContext, 0x7dc0000|paramId, privateKey, digest);
  }

  @Override
  public final void initVerify(PublicKey key) {
    // A key of the wrong type fails here with a ClassCastException rather than the
    // IllegalArgumentException that initSign throws.
    GOST3410ECPublicKeyWrapper2012 gkey = (GOST3410ECPublicKeyWrapper2012)key;
    qx = gkey.getQx();
    qy = gkey.getQy();
    paramId = CComParam.getParam(gkey.getParams());
  }

  @Override
  public final boolean verify(byte[] digest, byte[] sign) {
    return CryptoCom.ECGOST_verify_digest(0x7dc0000|paramId, qx, qy, digest, sign);
  }
}
