package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

/**
 * GOST R 34.10-2001 signer of the Crypto-COM factory: signs with the key's own PSE context and
 * parameter id, verifies against the point's X and Y.
 */
class GostSigner extends GostSignerBase {
    private GostKeyInfo privateKey;
    private GostPublicKeyData publicKey;

    @Override
    public void setPrivateKey(GostKeyBase key) {
        if (!(key instanceof GostKeyInfo)) {
            throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + key);
        }
        this.privateKey = (GostKeyInfo) key;
    }

    @Override
    public byte[] sign(byte[] hash) {
        return CryptoCom.ECGOST_sign_digest(this.privateKey.getContext().getHandle(), this.privateKey.getParamId(), this.privateKey.getKey(), hash);
    }

    @Override
    public void setPublicKey(PublicKey key) {
        if (!(key instanceof GostPublicKeyData)) {
            throw new IllegalArgumentException("" + key);
        }
        this.publicKey = (GostPublicKeyData) key;
    }

    @Override
    public boolean verify(byte[] hash, byte[] sign) {
        return CryptoCom.ECGOST_verify_digest(this.publicKey.getParamId(), this.publicKey.getX(), this.publicKey.getY(), hash, sign);
    }
}
