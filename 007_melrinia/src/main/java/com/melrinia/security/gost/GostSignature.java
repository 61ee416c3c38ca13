/*
 * Signs and verifies GOST R 34.10 elliptic-curve signatures through one native handle, plus a
 * cloned random state created in the constructor. setPrivateKey or setPublicKey loads the key's
 * curve parameters and then the key into that handle, and sign and verify work on that handle.
 * Every nonzero native status becomes a RuntimeException carrying the code, except where verify
 * maps it to false. finalize clears and frees both native allocations.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.EcPublicKey;

final class GostSignature
extends GostSignerBase {
    /**
     * Length of every array sign returns.
     */
    public static final int SIGNATURE_SIZE = 64;
    private long randomState = 0L;
    private long curveHandle = 0L;

    public GostSignature() {
        this.randomState = AgavaRandom.createState();
        this.curveHandle = AgavaC.agava_GOST_R3410();
    }

    @Override
    public void setPrivateKey(GostKeyBase key) {
        // Only GostPrivateKey is accepted. The curve comes from the key itself, so one instance
        // can move between curves from call to call.
        if (!(key instanceof GostPrivateKey)) {
            throw new IllegalArgumentException(new StringBuffer().append("not GOST3410ECPrivateKeyWrapper: ").append(key).toString());
        }
        GostPrivateKey pk = (GostPrivateKey)key;
        GOST3410ECParams curve = pk.getDomain();
        // Both setters rebuild the shared handle with clear and init, taking the curve's native
        // parameters from the NativeGostParams cache.
        AgavaC.agava_GOST_R3410_clear(this.curveHandle);
        int r = AgavaC.agava_GOST_R3410_init(this.curveHandle, NativeGostParams.getOrCreateParams(curve), this.randomState);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_init: ").append(r).toString());
        }
        r = AgavaC.agava_GOST_R3410_clear_private_key(this.curveHandle);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_clear_private_key: ").append(r).toString());
        }
        // The key is widened to 32 bytes with ParamCodec.padLeft before the native call, and this
        // temporary copy is zeroed once the native call has accepted it.
        byte[] ikey = ParamCodec.padLeft(pk.getKeyBytes(), 32);
        r = AgavaC.agava_GOST_R3410_set_private_key(this.curveHandle, ikey);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_set_private_key: ").append(r).toString());
        }
        for (int i = 0; i < ikey.length; ++i) {
            ikey[i] = 0;
        }
    }

    @Override
    public byte[] sign(byte[] hash) {
        byte[] res = new byte[SIGNATURE_SIZE];
        // hash is passed as given; its length is not checked here.
        int r = AgavaC.agava_GOST_R3410_sign(this.curveHandle, hash, res);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_sign: ").append(r).toString());
        }
        return res;
    }

    @Override
    public void setPublicKey(PublicKey pk) {
        // Only GostPublicKey is accepted, and the exception message is just the key's string form.
        if (!(pk instanceof GostPublicKey)) {
            throw new IllegalArgumentException(new StringBuffer().append("").append(pk).toString());
        }
        EcPublicKey pubKey = ((GostPublicKey)pk).getKeyData();
        GOST3410ECParams curve = pubKey.getCurve();
        AgavaC.agava_GOST_R3410_clear(this.curveHandle);
        int r = AgavaC.agava_GOST_R3410_init(this.curveHandle, NativeGostParams.getOrCreateParams(curve), this.randomState);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_init: ").append(r).toString());
        }
        r = AgavaC.agava_GOST_R3410_clear_public_key(this.curveHandle);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_clear_public_key: ").append(r).toString());
        }
        // Both coordinates are widened to 32 bytes, so the native call receives fixed-size X and
        // Y.
        byte[] iX = ParamCodec.padLeft(pubKey.getEncodedX(), 32);
        byte[] iY = ParamCodec.padLeft(pubKey.getEncodedY(), 32);
        r = AgavaC.agava_GOST_R3410_set_public_key(this.curveHandle, iX, iY);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_set_public_key: ").append(r).toString());
        }
    }

    @Override
    public boolean verify(byte[] hash, byte[] signature) {
        int r = AgavaC.agava_GOST_R3410_verify(this.curveHandle, hash, signature);
        // Status 5 means the signature did not match and yields false, and 0 yields true. Any
        // other code is an error and throws instead of returning false.
        switch (r) {
            case 5: {
                return false;
            }
            case 0: {
                return true;
            }
        }
        throw new RuntimeException(new StringBuffer().append("Agava_GOST_R3410_verify: ").append(r).toString());
    }

    @Override
    protected void finalize() {
        AgavaC.agava_GOST_R3410_clear(this.curveHandle);
        AgavaC.mem_free(this.curveHandle);
        AgavaC.mem_free(this.randomState);
    }
}
