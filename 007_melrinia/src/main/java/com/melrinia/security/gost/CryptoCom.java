/*
 * Binds Java to a native GOST crypto library through static native methods: block cipher, hash,
 * signatures, key agreement, random bytes and the PSE key container. The static initializer loads
 * the library and records which native version answered. The singleton built after it opens the
 * native database. Native objects are passed around as long handles, and the long returned by a
 * group's *_new method has the type of that group's handle argument. The integer constants select
 * parameter sets, substitution tables and modes, and give buffer lengths.
 */
package com.melrinia.security.gost;

import com.melrinia.jni.Utils;
import com.melrinia.security.KeyboardRandomCallback;

class CryptoCom {

    /**
     * Starts as "3.3", but the static block below always overwrites it with "3.3" or "3.2" before
     * class initialization finishes.
     */
    private static String version = "3.3";

    static {
        // The library must load before any native call, including getIntVersion below and the
        // CADB_init that runs when INSTANCE is built; textual order puts this block ahead of both.
        Utils.loadLibrary("ibank2ccom");
        try {
            // Native version 33 maps to "3.3"; any other number, e.g. 32, maps to "3.2".
            version = (getIntVersion() == 33) ? "3.3" : "3.2";
        } catch (UnsatisfiedLinkError e) {
            // A library without getIntVersion raises UnsatisfiedLinkError on the call, and that
            // case is treated as the 3.2 library.
            version = "3.2";
        }
        // Published as a system property so code outside this package-private class can read the
        // detected version.
        System.getProperties().put("ccom.version", version);
    }

    /**
     * Declared after the static block, so the constructor's CADB_init runs only once the library
     * is loaded.
     */
    private static final CryptoCom INSTANCE = new CryptoCom();
    
    
    CryptoCom() {
        CADB_init();
    }
    
    @Override
    protected void finalize() {
        // INSTANCE stays referenced from a static final field, so this close cannot run for it
        // while the class is loaded.
        CADB_close();
    }
    
    private static native void CADB_init();
    private static native void CADB_close();
    /**
     * Always true. If this is the first use of the class, calling it triggers class
     * initialization, so a failure there surfaces as an error from this call rather than as false.
     */
    public static boolean canBeUsed() { return true; }
    

    // Constants
    public static final int GOSTS_PARAMS_SC = 1;
    public static final int GOSTS_PARAMS_SC_DH = 2;
    public static final int GOSTS_PARAMS_CP_A = 3;
    public static final int GOSTS_PARAMS_CP_B = 4;
    public static final int GOSTS_PARAMS_CP_C = 5;
    public static final int GOSTS_PARAMS_CP_D = 6;
    public static final int GOSTS_PARAMS_CP_XA = 7;
    public static final int GOSTS_PARAMS_CP_XB = 8;
    public static final int GOSTS_PARAMS_CP_XC = 9;
    public static final int GOSTS_PARAMS_TEST = 10;

    /**
     * Each default is the SC entry of its group, e.g. GOSTS 1 and ECGOST 11. The 512-bit EC
     * default is set A (42).
     */
    public static final int GOSTS_PARAMS_DEFAULT = GOSTS_PARAMS_SC;

    public static final int ECGOST_PARAMS_SC = 11;
    public static final int ECGOST_PARAMS_CP_A = 12;
    public static final int ECGOST_PARAMS_CP_B = 13;
    public static final int ECGOST_PARAMS_CP_C = 14;
    public static final int ECGOST_PARAMS_CP_XA = 15;
    public static final int ECGOST_PARAMS_CP_XB = 16;
    public static final int ECGOST_PARAMS_TEST = 17;

    public static final int ECGOST_PARAMS_DEFAULT = ECGOST_PARAMS_SC;

    public static final int ECGOST_PARAMS_512_A = 42;
    public static final int ECGOST_PARAMS_512_B = 43;

    public static final int ECGOST2012_512_PARAMS_DEFAULT = ECGOST_PARAMS_512_A;

    public static final int GOSTH_SBOX_SC = 21;
    public static final int GOSTH_SBOX_CP = 22;
    public static final int GOSTH_SBOX_TEST = 23;

    public static final int GOSTH_SBOX_DEFAULT = GOSTH_SBOX_SC;

    public static final int GOSTE_SBOX_SC = 31;
    public static final int GOSTE_SBOX_CP_A = 32;
    public static final int GOSTE_SBOX_CP_B = 33;
    public static final int GOSTE_SBOX_CP_C = 34;
    public static final int GOSTE_SBOX_CP_D = 35;
    public static final int GOSTE_SBOX_TEST = 23;

    public static final int GOSTE_SBOX_DEFAULT = GOSTE_SBOX_SC;

    /**
     * nEncrypt for GOSTE_init is 1 to encrypt and 0 to decrypt; nMode takes one of the
     * GOSTE_MODE_* values below.
     */
    public static final int GOSTE_ENCRYPT = 1;
    public static final int GOSTE_DECRYPT = 0;
    public static final int GOSTE_MODE_ECB = 0;
    public static final int GOSTE_MODE_GAMMA = 1;
    public static final int GOSTE_MODE_CFB = 2;
    public static final int GOSTE_MODE_MAC = 3;
    /**
     * Lengths in bytes: 8-byte blocks and IVs, 32-byte keys, 4-byte MACs.
     */
    public static final int GOSTE_BLOCK_LENGTH = 8;
    public static final int GOSTE_IV_LENGTH = 8;
    public static final int GOSTE_KEY_LENGTH = 32;
    public static final int GOSTE_MAC_LENGTH = 4;

    public static final int GOSTH_BLOCK_LENGTH = 32;
    public static final int GOSTH_DIGEST_LENGTH = 32;
    public static final int GOSTH2012_32_DIGEST_LENGTH = 32; // H(2012) - 256 bit
    public static final int GOSTH2012_64_DIGEST_LENGTH = 64; // H(2012) - 512 bit

    public static final int GOSTS_SIGN_LENGTH = 64;
    public static final int OPAQUE_PRIVATE_KEY_LENGTH = 36;
    public static final int GOSTS_Y_LENGTH = 128;

    public static final int ECGOST_PUB_X_LENGTH = 32;
    public static final int ECGOST_PUB_Y_LENGTH = 32;

    public static final int ECGOST2012_512_PUB_X_LENGTH = 64;
    public static final int ECGOST2012_512_PUB_Y_LENGTH = 64;

    public static final int ECGOST2012_ALG_MASK           = 0x07DC0000;
        
    // Utility
    public static final int MKEY_MAX_LENGTH = 262;


    //==========================================================================
    //++                            GOST E
    //==========================================================================

    public static native long GOSTE_new();

    /**
     * nSbox takes a GOSTE_SBOX_* value.
     */
    public static native void GOSTE_init(long pCiph, int nEncrypt,
        int nSbox, byte[] vecIV, byte[] vecKey, int nMode);
    /**
     * Argument order: the output buffer's length nOutLength comes before the input length
     * nDataLength.
     */
    public static native void GOSTE_update(long pCiph, byte[] vecData,
        int nOffset, byte[] vecOut, int nOutLength, int nDataLength);
    /**
     * MAC accumulation takes only input and has no output buffer; the tag comes back from
     * GOSTE_mac_final.
     */
    public static native void GOSTE_mac_update(long pCiph, byte[] vecData,
        int nOffset, int nDataLength);
    public static native byte[] GOSTE_mac_final(long pCiph);
    public static native void GOSTE_clean(long pCiph);
    public static native void GOSTE_free(long pCiph);

    //==========================================================================
    //++                               GOST H
    //==========================================================================

    public static native long GOSTH_new();

    /**
     * The 2012 digest lengths defined above are 32 and 64 bytes.
     */
    public static native long GOSTH2012_new(int dgstLen);

    public static native void GOSTH_init(long pHash, byte[] vecIV, int nSbox);
    /**
     * Unlike GOSTH_init, the 2012 init takes no IV or substitution table.
     */
    public static native void GOSTH2012_init(long pHash);
    public static native void GOSTH_update(long pHash,
        byte[] vecData, int nOffset, int nDataLength);
    public static native byte[] GOSTH_final(long pHash);
    public static native void GOSTH_clean(long pHash);
    public static native void GOSTH_free(long pHash);

    //==========================================================================
    //++                              GOST S
    //==========================================================================

    public static native void GOSTS_generate_key(long pRand,
        int nParameters, byte[] vecPriv, byte[] vecPub);
    public static native void GOSTS_generate_public_key(long pRand,
        int nParameters, byte[] vecPriv, byte[] vecPub);
    /**
     * Signs a digest, not a message, so the data must be hashed before this call; nParameters
     * takes a GOSTS_PARAMS_* value.
     */
    public static native byte[] GOSTS_sign_digest(long pRand,
        int nParameters, byte[] vecPriv, byte[] vecDgst);
    // Returns true for valid signature
    public static native boolean GOSTS_verify_digest(int nParameters, byte[] vecX, byte[] vecY,
        byte[] vecDgst);

    //++ EC

    public static native void ECGOST_generate_key(long pRand,
        int nParameters, byte[] vecPriv, byte[] vecPubX, byte[] vecPubY);
    public static native void ECGOST_generate_public_key(long pRand,
        int nParameters, byte[] vecPriv, byte[] vecPubX, byte[] vecPubY);
    /**
     * nParameters takes an ECGOST_PARAMS_* value here.
     */
    public static native byte[] ECGOST_sign_digest(long pRand,
        int nParameters, byte[] vecPriv, byte[] vecDgst);
    // Returns true for valid signature
    public static native boolean ECGOST_verify_digest(int nParameters, byte[] vecX, byte[] vecY,
        byte[] vecDgst, byte[] vecPubKey);


    //==========================================================================
    //++                               PSE
    //==========================================================================

    public static native long PSE_CTX_new();
    public static native void PSE_CTX_generate(long pCtx);
    public static native void PSE_CTX_read(long pCtx);
    public static native void PSE_CTX_free(long pCtx);

    public static native void PSE_CTX_set_mkey(long pCtx, byte[] data);
    public static native byte[] PSE_CTX_get_mkey(long pCtx);
    public static native void PSE_CTX_set_masks(long pCtx, byte[] data);
    public static native byte[] PSE_CTX_get_masks(long pCtx);
    public static native void PSE_CTX_set_kek(long pCtx, byte[] data);
    public static native byte[] PSE_CTX_get_kek(long pCtx);
    public static native void PSE_CTX_set_rand(long pCtx, byte[] data);
    public static native byte[] PSE_CTX_get_rand(long pCtx);

    /**
     * The native side gathers randomness through the keyboard callback and returns a PSE context
     * handle. The PseContext wrapping that handle frees it when finalized.
     */
    public static PseContext initRNG(KeyboardRandomCallback clb) {
        long pCtx = initRNGThroughCallback(clb);
        return new PseContext(pCtx);
    }
    private static native long initRNGThroughCallback(KeyboardRandomCallback clb);


    //==========================================================================
    //++                               RAND
    //==========================================================================

    public static native void RAND_bytes(byte[] buffer);

    //==========================================================================
    //++                               KeyAgree
    //==========================================================================

    public static native long CCOM_KeyAgreeNew();
    /**
     * The handle from CCOM_KeyAgreeNew gets a key pair for a parameter set, yields our public X
     * and Y, and takes the peer's X and Y.
     */
    public static native void CCOM_KeyAgreeGenerateKeyPair(long pKeyAgree, int nParameters);
    public static native void CCOM_KeyAgreeGetPublicKey(long pKeyAgree, byte[] vecX, byte[] vecY);
    public static native void CCOM_KeyAgreeSetPeerPublicKey(long pKeyAgree,
        int nParameters, byte[] vecX, byte[] vecY);
    public static native void CCOM_KeyAgreeFree(long pKeyAgree);

    //==========================================================================
    //++                          Utility methods
    //==========================================================================

    public static String getVersion() { return version; }
    /**
     * getVersion returns the string fixed at class initialization; this method asks the library
     * for its version string instead.
     */
    public static native String getFullVersion();
    /**
     * Private, so the static initializer is its only caller.
     */
    private static native int getIntVersion();

}
