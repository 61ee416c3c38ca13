package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams;

/**
 * GOST R 34.10-2001 key pair generator of the Crypto-COM factory; as in the other key handlers,
 * wipe() generates a new pair, in a fresh PSE context that the private key keeps.
 */
final class GostKeyPairGenerator4 extends GostKeyHandler {
    private GOST3410ECParams params;
    private GostKeyBase privateKey = null;
    private PublicKey publicKey = null;

    public GostKeyPairGenerator4(GOST3410ECParams params) {
        this.params = params;
    }

    @Override
    public void setEntropy(byte[] entropy) {
    }

    @Override
    public void wipe() {
        PseContext ctx = new PseContext();
        // the native private key is 4 bytes longer than the 32-byte coordinates
        byte[] prvKey = new byte[36];
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        CryptoCom.ECGOST_generate_key(ctx.getHandle(), GostParamIds.getParamId(this.params), prvKey, x, y);
        this.privateKey = new GostKeyInfo(this.params, prvKey, ctx);
        this.publicKey = new GostPublicKeyData(this.params, x, y);
    }

    @Override
    public GostKeyBase getPrivateKey() {
        if (this.privateKey == null) {
            throw new IllegalStateException("not generated");
        }
        return this.privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        if (this.publicKey == null) {
            throw new IllegalStateException("not generated");
        }
        return this.publicKey;
    }

    @Override
    public PublicKey derivePublicKey(GostKeyBase key) {
        if (!(key instanceof GostKeyInfo)) {
            throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + key);
        }
        GostKeyInfo pk = (GostKeyInfo) key;
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        CryptoCom.ECGOST_generate_public_key(pk.getContext().getHandle(), pk.getParamId(), pk.getKey(), x, y);
        return new GostPublicKeyData(this.params, x, y);
    }
}
