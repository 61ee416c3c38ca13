/*
 * Generates and derives GOST key pairs through native CryptoCom calls, keeping the curve
 * parameters given at construction. wipe produces a new pair and stores it, the two getters hand
 * that pair out, and derivePublicKey recomputes a public key from an existing private key.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.CurveParams;

final class GostKeyPairGenerator2
extends GostKeyHandler {
    private CurveParams params = null;
    private int keyLength = 0;
    private GostKeyBase privateKey = null;
    private PublicKey publicKey = null;

    public GostKeyPairGenerator2(CurveParams params) {
        this.params = params;
        // keyLength holds the id GostParamIds returns for the curve, and it is passed to the
        // native generator as is.
        this.keyLength = GostParamIds.getParamId(params);
    }

    @Override
    public void setEntropy(byte[] entropy) {
    }

    @Override
    public void wipe() {
        PseContext ctx = new PseContext();
        byte[] prvKey = new byte[36];
        byte[] pubKey = new byte[128];
        CryptoCom.GOSTS_generate_key(ctx.getHandle(), this.keyLength, prvKey, pubKey);
        this.privateKey = new GostKeyInfo(this.params, prvKey, ctx);
        this.publicKey = new GostPublicKeyData(this.params, pubKey);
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
            throw new IllegalArgumentException(new StringBuffer().append("not CComGOST3410PrivateKey: ").append(key).toString());
        }
        GostKeyInfo pk = (GostKeyInfo)key;
        byte[] prvKey = pk.getKey();
        // The algorithm parameters must be a Gost2001ParamSet, or the cast throws
        // ClassCastException. The id is looked up from those parameters, not from this generator's
        // params.
        Gost2001ParamSet params2001 = (Gost2001ParamSet)pk.getAlgParams();
        int paramId = GostParamIds.getParamId(params2001.getCurveParams());
        byte[] pubKey = new byte[128];
        CryptoCom.GOSTS_generate_public_key(pk.getContext().getHandle(), paramId, prvKey, pubKey);
        // The result is labelled with the key's own parameter set.
        return new GostPublicKeyData(params2001.getCurveParams(), pubKey);
    }
}
