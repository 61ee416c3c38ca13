/*
 * Signs and verifies precomputed hashes with GOST R 34.10 elliptic-curve keys by calling native
 * functions through CFunc bindings. All state lives in two native buffers allocated per instance.
 * setPrivateKey or setPublicKey first loads the key's curve through setParams and then places the
 * key in the context, and sign or verify then operate on that context. Each call copies its Java
 * arrays into short-lived native buffers and frees them in finally blocks. The two long-lived
 * buffers are released only in finalize.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.ByteUtils;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.EcPublicKey;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;

final class CryptoProGostSigner extends GostSignerBase {
    /**
     * The methods treat a returned 0 as success. Elsewhere a non-zero status becomes a
     * RuntimeException naming the function, except that verify maps 5 to false and finalize
     * ignores the status.
     */
    private CFunc clearFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_clear");
    private CFunc setParamsFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_set_parms");
    private CFunc clearSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_clear_secret_key");
    private CFunc setSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_set_secret_key");
    private CFunc signFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_sign");
    private CFunc clearPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_clear_public_key");
    private CFunc setPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_set_public_key");
    private CFunc verifyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_verify");

    /**
     * Every key load, sign and verify call shares both buffers, so one instance holds only one
     * loaded curve and key at a time.
     */
    private CMalloc contextHandle = CryptoBuffers.allocateBuffer4413();
    private CMalloc paramsHandle = CryptoBuffers.allocateBuffer748();

    /**
     * sign always returns exactly this many bytes, copied out of a native buffer of the same size.
     */
    public static final int SIGNATURE_LENGTH = 64;

    public CryptoProGostSigner() {
    }

    @Override
    public void setPrivateKey(GostKeyBase keyWrapper) {
        if (!(keyWrapper instanceof GostPrivateKey)) {
            throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper: " + keyWrapper);
        }
        GostPrivateKey key = (GostPrivateKey) keyWrapper;
        // Loading the curve also runs the context-wide clear, and only then is the secret key
        // cleared and set. A later setPublicKey repeats the clear and curve load on the same
        // context.
        setParams(key.getDomain());
        int rc = clearSecretKeyFunc.callInt(new Object[]{contextHandle});
        if (rc != 0) {
            throw new RuntimeException("CrypC_LR34_10_2001_clear_secret_key: " + rc);
        }
        byte[] keyBytes = key.getKeyBytes();
        // The native buffer is fixed at 32 bytes, so the key encoding is padded to that width
        // before copying. The buffer is freed even when the native call fails.
        byte[] bytes = ParamCodec.padLeft(keyBytes, 32);
        CMalloc keyHandle = new CMalloc(32);
        try {
            keyHandle.copyIn(0, bytes, 0, bytes.length);
            rc = setSecretKeyFunc.callInt(new Object[]{contextHandle, keyHandle});
            if (rc != 0) {
                throw new RuntimeException("CrypC_LR34_10_2001_set_secret_key: " + rc);
            }
        } finally {
            keyHandle.free();
        }
    }

    @Override
    public byte[] sign(byte[] hash) {
        CMalloc hashBytes = null;
        CMalloc signatureBytes = null;
        try {
            // Both start as null so the finally block frees only what was allocated if the second
            // allocation throws.
            hashBytes = new CMalloc(hash.length);
            signatureBytes = new CMalloc(SIGNATURE_LENGTH);

            hashBytes.copyIn(0, hash, 0, hash.length);
            // Relies on the secret key loaded by setPrivateKey. The hash is passed with whatever
            // length it has.
            int rc = signFunc.callInt(new Object[]{contextHandle, hashBytes, signatureBytes});
            if (rc != 0) {
                throw new RuntimeException("CrypC_LR34_10_2001_sign: " + rc);
            }
            byte[] result = new byte[SIGNATURE_LENGTH];
            signatureBytes.copyOut(0, result, 0, SIGNATURE_LENGTH);
            return result;
        } finally {
            if (signatureBytes != null) signatureBytes.free();
            if (hashBytes != null) hashBytes.free();
        }
    }

    @Override
    public void setPublicKey(PublicKey keyWrapper) {
        if (!(keyWrapper instanceof GostPublicKey)) {
            throw new IllegalArgumentException("" + keyWrapper);
        }
        GostPublicKey pub = (GostPublicKey) keyWrapper;
        EcPublicKey publicKey = pub.getKeyData();
        setParams(publicKey.getCurve());

        int rc = clearPublicKeyFunc.callInt(new Object[]{contextHandle});
        if (rc != 0) {
            throw new RuntimeException("CrypC_LR34_10_2001_clear_public_key: " + rc);
        }

        byte[] xBytes = ParamCodec.padLeft(publicKey.getEncodedX(), 32);
        byte[] yBytes = ParamCodec.padLeft(publicKey.getEncodedY(), 32);
        // Buffer layout: X in bytes 0-31, Y in bytes 32-63, and an int 0 at offset 96. Bytes 64-95
        // are not written here.
        CMalloc pubKeyHandle = new CMalloc(100);
        try {
            pubKeyHandle.copyIn(0, xBytes, 0, 32);
            pubKeyHandle.copyIn(32, yBytes, 0, 32);
            pubKeyHandle.copyIn(96, new int[] {0}, 0, 1);

            rc = setPublicKeyFunc.callInt(new Object[]{contextHandle, pubKeyHandle});
            if (rc != 0) {
                throw new RuntimeException("CrypC_LR34_10_2001_set_public_key: " + rc);
            }

        } finally {
            pubKeyHandle.free();
        }
    }

    @Override
    public boolean verify(byte[] hash, byte[] sign) {
        CMalloc hashBytes = new CMalloc(hash.length);
        CMalloc signatureBytes = new CMalloc(sign.length);
        try {
            hashBytes.copyIn(0, hash, 0, hash.length);
            signatureBytes.copyIn(0, sign, 0, sign.length);

            int rc = verifyFunc.callInt(new Object[]{contextHandle, hashBytes, signatureBytes});
            // Status 0 is a valid signature and 5 a rejected one. Any other status means the call
            // itself failed and is thrown rather than returned as false.
            switch (rc) {
                case 0:
                    return true;
                case 5:
                    return false;
                default:
                    throw new RuntimeException("CrypC_LR34_10_2001_verify: " + rc);
            }

        } finally {
            signatureBytes.free();
            hashBytes.free();
        }
    }

    private void setParams(GOST3410ECParams curveParams) {
        int rc = clearFunc.callInt(new Object[]{contextHandle});
        if (rc != 0) {
            throw new RuntimeException("CrypC_LR34_10_2001_clear: " + rc);
        }

        CryptoParamBlock paramBlock = CryptoParamBlock.forParams(curveParams);

        CMalloc sBoxHandle = paramBlock.getSBoxMalloc();
        CMalloc paramHandle = paramBlock.getParamMalloc();
        CMalloc keyHandle = paramBlock.getKeyMalloc();
        CMalloc ukmHandle = paramBlock.getUkmMalloc();
        CMalloc curveHandle = paramBlock.getCurveMalloc();

        // The sizes are boxed Integers because callInt takes an Object array. All other arguments
        // are native buffers from the curve's CryptoParamBlock.
        rc = setParamsFunc.callInt(new Object[]{contextHandle, paramsHandle, sBoxHandle, new Integer(sBoxHandle.getSize()),
                paramHandle, new Integer(paramHandle.getSize()), keyHandle, ukmHandle, curveHandle});
        if (rc != 0) {
            throw new RuntimeException("CrypC_LR34_10_2001_set_parms: " + rc);
        }
    }

    @Override
    protected void finalize() {
        // The context is cleared before it is freed because the clear call uses it. Native memory
        // is only released when the collector finalizes the object.
        clearFunc.callInt(new Object[]{contextHandle});
        paramsHandle.free();
        contextHandle.free();
    }

}
