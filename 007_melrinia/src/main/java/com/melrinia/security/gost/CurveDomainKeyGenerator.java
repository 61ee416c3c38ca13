package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams2012;

/**
 * GOST R 34.10-2012 key pair generator of the Crypto-COM factory; as in the other key handlers,
 * wipe() generates a new pair, in a fresh PSE context that the private key keeps.
 */
final class CurveDomainKeyGenerator extends GostKeyHandler {
    private GOST3410ECParams2012 params;
    private GostKeyBase privateKey = null;
    private PublicKey publicKey = null;

    public CurveDomainKeyGenerator(GOST3410ECParams2012 params) {
        this.params = params;
    }

    @Override
    public void setEntropy(byte[] entropy) {
    }

    @Override
    public void wipe() {
        PseContext ctx = new PseContext();
        int size = this.params.getNbyte();
        // the native private key is 4 bytes longer than the coordinates
        byte[] prvKey = new byte[4 + size];
        byte[] x = new byte[size];
        byte[] y = new byte[size];
        CryptoCom.ECGOST_generate_key(ctx.getHandle(), 0x7DC0000 | GostParamIds.getParamId(this.params), prvKey, x, y);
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
        int size = this.params.getNbyte();
        byte[] x = new byte[size];
        byte[] y = new byte[size];
        CryptoCom.ECGOST_generate_public_key(pk.getContext().getHandle(), pk.getParamId(), pk.getKey(), x, y);
        return new GostPublicKeyData(this.params, x, y);
    }
}
