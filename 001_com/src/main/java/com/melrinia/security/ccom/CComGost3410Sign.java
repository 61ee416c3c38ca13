/*
 * Signs digests and verifies digest signatures for GOST3410 keys through native CryptoCom calls.
 * initSign stores the private key bytes, the parameter id and the native context of the key's
 * container, and sign uses all three. initVerify stores the public value Y for verify. The one
 * paramId field serves both directions and holds the value from whichever init ran last.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.GOST3410ParamsWrapper;
import com.melrinia.security.GOST3410PublicKeyWrapper;
import com.melrinia.security.Sign;

final class CComGost3410Sign extends Sign {
  private byte[] privateKey, publicY;
  private int paramId;
  private long keyContext = 0;
  private CComGOST3410PrivateKey signKey;

  public CComGost3410Sign() {
    super(CComCryptoCombine.provider2);
  }

  @Override
  public final void initSign(PrivateKey key) {
    if (!(key instanceof CComGOST3410PrivateKey)) {
      throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + key);
    }
    CComGOST3410PrivateKey ccgkey = (CComGOST3410PrivateKey)key;
    privateKey = ccgkey.getKey();
    paramId = CComParam.getParam(((GOST3410ParamsWrapper)ccgkey.getAlgParams()).getParams());
    // The container context is used on every sign call, so the key is held to keep its container
    // alive.
    signKey = ccgkey;
    keyContext = ccgkey.getKeyContainer().getContext();
  }

  @Override
  public final byte[] sign(byte[] digest) {
    // This depends on initSign having run. Before that, keyContext is 0 and privateKey is null.
    return CryptoCom.GOSTS_sign_digest(keyContext, paramId, privateKey, digest);
  }

  @Override
  public final void initVerify(PublicKey key) {
    // Unlike initSign, this method has no type check, so another key type throws a
    // ClassCastException.
    GOST3410PublicKeyWrapper gkey = (GOST3410PublicKeyWrapper)key;
    publicY = gkey.getY();
    paramId = CComParam.getParam(gkey.getParams());
  }

  @Override
  public final boolean verify(byte[] digest, byte[] sign) {
    return CryptoCom.GOSTS_verify_digest(paramId, publicY, digest, sign);
  }
}
