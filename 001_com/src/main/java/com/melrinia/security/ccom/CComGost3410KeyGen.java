/*
 * Generates GOST3410 key pairs natively and derives public keys from existing private keys.
 * generate creates a fresh key container. The native call fills the private and public key buffers
 * using that container's context, and the private key object keeps the container. The parameter id
 * is worked out once, in the constructor, from the params it is given.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.GOST3410ParamsWrapper;
import com.melrinia.security.GOST3410PublicKeyWrapper;
import com.melrinia.security.KeyGen;

final class CComGost3410KeyGen extends KeyGen {
  private final GOST3410Params params;
  private final int paramId;
  private PrivateKey privateKey = null;
  private PublicKey publicKey = null;

  public CComGost3410KeyGen(GOST3410Params params) {
    super(CComCryptoCombine.provider2);
    this.params = params;
    paramId = CComParam.getParam(params);
  }

  @Override
  public final void init(byte[] seed) {} // Do nothing

  @Override
  public final void generate() {
    CComKeyContainer keyContainer = new CComKeyContainer();
    // Fixed buffer sizes of 36 bytes for the private key and 128 bytes for the public key are
    // handed to the native call to fill.
    byte[] privateKey = new byte[36];
    byte[] publicKey = new byte[128];
    CryptoCom.GOSTS_generate_key(keyContainer.getContext(),
                                  paramId, privateKey, publicKey);
    this.privateKey = new CComGOST3410PrivateKey(params, privateKey, keyContainer);
    this.publicKey = new GOST3410PublicKeyWrapper(params, publicKey);
  }

  @Override
  public final PrivateKey getPrivate() {
    // Both getters throw until generate has run at least once. Each later call to generate
    // replaces both keys.
    if (privateKey == null)
      throw new IllegalStateException("not generated");
    return privateKey;
  }

  @Override
  public final PublicKey getPublic() {
    if (publicKey == null)
      throw new IllegalStateException("not generated");
    return publicKey;
  }

  @Override
  public final PublicKey getPublic(PrivateKey privateKey) {
    if (!(privateKey instanceof CComGOST3410PrivateKey)) {
      throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + privateKey);
    }
    CComGOST3410PrivateKey ccKey = (CComGOST3410PrivateKey)privateKey;
    byte[] privKey = ccKey.getKey();
    CComKeyContainer keyContainer = ccKey.getKeyContainer();
    // The parameter id for this derivation is read from the key's own algorithm params, not from
    // the id set in the constructor.
    GOST3410Params params = ((GOST3410ParamsWrapper)ccKey.getAlgParams()).getParams();
    int paramId = CComParam.getParam(params);
    byte[] pubKeyData = new byte[128];
    CryptoCom.GOSTS_generate_public_key(keyContainer.getContext(), paramId, privKey, pubKeyData);
    // The returned wrapper is labeled with the params this generator was constructed with.
    return new GOST3410PublicKeyWrapper(this.params, pubKeyData);
  }
}
