/*
 * Signs digests and verifies digest signatures for elliptic-curve GOST3410 keys through native
 * CryptoCom calls. initSign must run before sign, because it supplies the private key bytes, the
 * parameter id and the container context. initVerify must run before verify, because it supplies
 * the public point coordinates. Sign and verify share one paramId field, which is set by the most
 * recent init call.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECPublicKeyWrapper;
import com.melrinia.security.Sign;

final class CComEcGostSign extends Sign {
  private byte[] privateKey;
  private byte[] qx, qy;
  private int paramId;
  private long keyContext = 0;
  private CComGOST3410PrivateKey signKey;

  public CComEcGostSign() {
    super(CComCryptoCombine.provider2);
  }

  @Override
  public final void initSign(PrivateKey key) {
    if (!(key instanceof CComGOST3410PrivateKey)) {
      throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + key);
    }
    CComGOST3410PrivateKey ccgkey = (CComGOST3410PrivateKey)key;
    privateKey = ccgkey.getKey();
    paramId = CComParam.getParam(((GOST3410ECParamsWrapper)ccgkey.getAlgParams()).getParams());
    // The container context is passed to every sign call, so the key is held to keep its
    // container alive.
    signKey = ccgkey;
    keyContext = ccgkey.getKeyContainer().getContext();
  }

  @Override
  public final byte[] sign(byte[] digest) {
    // The bare parameter id is passed here; the 2012 signer ORs in an extra constant. Until
    // initSign runs, keyContext stays 0 and privateKey stays null.
    return CryptoCom.ECGOST_sign_digest(keyContext, paramId, privateKey, digest);
  }

  @Override
  public final void initVerify(PublicKey key) {
    // Any other key type throws a ClassCastException from this cast, with no type check first.
    GOST3410ECPublicKeyWrapper gkey = (GOST3410ECPublicKeyWrapper)key;
    qx = gkey.getQx();
    qy = gkey.getQy();
    paramId = CComParam.getParam(gkey.getParams());
  }

  @Override
  public final boolean verify(byte[] digest, byte[] sign) {
    return CryptoCom.ECGOST_verify_digest(paramId, qx, qy, digest, sign);
  }
}
