/*
 * Signs and verifies through a native CryptoC2 LR34_10_2001 key object. Both key setters first
 * call setDomainParams. That method clears the key object and loads p, b, q, a and the base point,
 * with the point copied into a temporary native buffer freed in finally. Only then is the secret
 * or public key set. paramsHandle comes from CryptoRandom.getSeed and is passed along with every
 * parameter load.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.EcPublicKey;

final class GostEcSigner extends GostSignerBase {

    private long paramsHandle;
    private long keyHandle;

    public GostEcSigner() {
        paramsHandle = 0L;
        keyHandle = 0L;
        paramsHandle = CryptoRandom.getSeed();
        keyHandle = CryptoC2.cryptoc2_LR34_10_2001();
    }

    @Override
    public void setPrivateKey(GostKeyBase privateKey) {
        if (privateKey instanceof GostPrivateKey2) {
            GostPrivateKey2 gostkey = (GostPrivateKey2) privateKey;
            // Loading the domain parameters clears the key object, so this must happen before the
            // secret key is set.
            setDomainParams(((Gost3410PrivateKey) gostkey.getParamSpec()).getParams());
            int err = CryptoC2.cryptoc2_LR34_10_2001_set_secret_key(keyHandle, gostkey.getKeyBytes());
            if (err != 0) throw new RuntimeException("cryptoc2_LR34_10_2001_set_secret_key: " + err);
        } else throw new IllegalArgumentException("not CryptoC2GOST3410ECPrivateKey: " + privateKey);
    }

    @Override
    public byte[] sign(byte hash[]) {
        // The signature buffer is a fixed 64 bytes, which the native call fills.
        byte sig[] = new byte[64];
        int err = CryptoC2.cryptoc2_LR34_10_2001_sign(keyHandle, hash, sig);
        if (err != 0) throw new RuntimeException("cryptoc2_LR34_10_2001_sign: " + err);
        return sig;
    }

    @Override
    public void setPublicKey(PublicKey publicKey) {
        if (publicKey instanceof GostPublicKey) {
            GostPublicKey gostkey = (GostPublicKey) publicKey;
            EcPublicKey key = gostkey.getKeyData();
            setDomainParams(key.getCurve());
            // point starts at 0, so the finally block frees whatever was allocated, or passes 0 if
            // cryptoc2_LPoint threw.
            long point = 0L;
            try {
                point = CryptoC2.cryptoc2_LPoint();
                // The native point holds x at offset 0 and y at offset 32, each left-padded to 32
                // bytes.
                CryptoC2.mem_write(point, 0, ParamCodec.padLeft(key.getEncodedX(), 32), 0, 32);
                CryptoC2.mem_write(point, 32, ParamCodec.padLeft(key.getEncodedY(), 32), 0, 32);
                // The point is freed in finally right after this call, so the key object must not
                // depend on that buffer afterwards.
                int err = CryptoC2.cryptoc2_LR34_10_2001_set_public_key(keyHandle, point);
                if (err != 0) throw new RuntimeException("cryptoc2_LR34_10_2001_set_public_key: " + err);
            } finally {
                CryptoC2.mem_free(point);
            }
        } else {
            throw new IllegalArgumentException("" + publicKey);
        }
    }

    @Override
    public boolean verify(byte digest[], byte signature[]) {
        int err = CryptoC2.cryptoc2_LR34_10_2001_verify(keyHandle, digest, signature);
        // A status of 0 means the signature matches and 5 means it does not. Any other status is
        // treated as a failure and thrown.
        switch (err) {
            case 0:
                return true;
            case 5:
                return false;
        }
        throw new RuntimeException("cryptoc2_LR34_10_2001_verify: " + err);
    }

    @Override
    protected void finalize() {
        // Only the key object is cleared and freed here. paramsHandle is not released by this
        // class.
        CryptoC2.cryptoc2_LR34_10_2001_clear(keyHandle);
        CryptoC2.mem_free(keyHandle);
    }

    private void setDomainParams(GOST3410ECParams dom) {
        long point = 0L;
        try {
            // Clearing first resets any earlier key and parameters, so a signer can be switched
            // between curves.
            int err = CryptoC2.cryptoc2_LR34_10_2001_clear(keyHandle);
            if (err != 0) throw new RuntimeException("cryptoc2_LR34_10_2001_clear: " + err);
            point = CryptoC2.cryptoc2_LPoint();
            CryptoC2.mem_write(point, 0, ParamCodec.padLeft(dom.getPx(), 32), 0, 32);
            CryptoC2.mem_write(point, 32, ParamCodec.padLeft(dom.getPy(), 32), 0, 32);
            err = CryptoC2.cryptoc2_LR34_10_2001_set_parms(keyHandle, paramsHandle, ParamCodec.padLeft(dom.getP(), 32), ParamCodec.padLeft(dom.getB(), 32), ParamCodec.padLeft(dom.getQ(), 32), ParamCodec.padLeft(dom.getA(), 32), point);
            if (err != 0) throw new RuntimeException("cryptoc2_LR34_10_2001_set_parms: " + err);
        } finally {
            CryptoC2.mem_free(point);
        }
    }
}
