/*
 * Wraps the ibank2ccom native library as static JNI entry points for GOST block ciphers, hashing,
 * signatures, key agreement, key-store contexts and random bytes, together with the constants
 * those calls take. The static initializer loads the library, detects the version, publishes it as
 * the "ccom.version" system property and only then builds the single instance, whose constructor
 * calls CADB_init. The cipher, hash, key-agreement and PSE_CTX natives share a handle pattern: an
 * X_new call returns a long context, init, update and final calls work on it, and a free call
 * releases it. The cipher and digest classes keep that handle in a field. Signing and key
 * generation take a context from a key container, while verification needs none.
 */
package com.melrinia.security.ccom;

import com.melrinia.jni.NarSystem;
import com.melrinia.security.KeyboardRandomCallback;

/**
 * Crypto-COM wrapper class
 */
public class CryptoCom
{

    /**
     * Crypto-COM version 3.2; also reported when the version cannot be queried from the native library.
     */
    public static final String V3_2 = "3.2";

    /**
     * Crypto-COM version 3.3
     */
    public static final String V3_3 = "3.3";

    /**
     * Crypto-COM version 3.3.4
     */
    public static final String V3_3_4 = "3.3.4";

    /**
     * Crypto-COM version 3.4
     */
    public static final String V3_4 = "3.4";

    /**
     * Crypto-COM version 3.4.1
     */
    public static final String V3_4_1 = "3.4.1";

    /**
     * Crypto-COM version is unknown.
     */
    public static final String UNKNOWN_VERSION = "Unknown";

    /**
     * Set once in the static initializer, either from detectVersion or as V3_2 when the native
     * version query is not linked; getVersion returns it.
     */
    private static final String version;

    /**
     * Created after version detection, so CADB_init runs only after detectVersion has finished.
     */
    private static final CryptoCom instance;

    /**
     * Parameter-set ids passed as paramSet to the GOSTS natives; the values 1 to 10 do not overlap
     * any of the other id groups below.
     */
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
    public static final int GOSTS_PARAMS_DEFAULT = GOSTS_PARAMS_SC;

    /**
     * detectVersion passes ECGOST_PARAMS_CP_A both plain and ORed with ECGOST2012_ALG_MASK, to see
     * which form the library accepts.
     */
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
    /**
     * The test S-box id is shared with the hash group, so GOSTE_SBOX_TEST and GOSTH_SBOX_TEST both
     * equal 23.
     */
    public static final int GOSTE_SBOX_TEST = GOSTH_SBOX_TEST;
    public static final int GOSTE_SBOX_DEFAULT = GOSTE_SBOX_SC;

    /**
     * The cipher classes map their mode argument 0 to GOSTE_ENCRYPT and 1 to GOSTE_DECRYPT.
     */
    public static final int GOSTE_ENCRYPT = 1;
    public static final int GOSTE_DECRYPT = 0;

    /**
     * GostEcbCipher uses ECB, GostGammaCipher uses GAMMA and GostCfbCipher uses CFB.
     */
    public static final int GOSTE_MODE_ECB = 0;
    public static final int GOSTE_MODE_GAMMA = 1;
    public static final int GOSTE_MODE_CFB = 2;
    public static final int GOSTE_MODE_MAC = 3;

    /**
     * The cipher classes reject keys that are not GOSTE_KEY_LENGTH (32) bytes and, in CFB and
     * gamma mode, syncs that are not GOSTE_IV_LENGTH (8) bytes.
     */
    public static final int GOSTE_BLOCK_LENGTH = 8;
    public static final int GOSTE_IV_LENGTH = 8;
    public static final int GOSTE_KEY_LENGTH = 32;
    public static final int GOSTE_MAC_LENGTH = 4;

    public static final int GOSTH_BLOCK_LENGTH = 32;
    public static final int GOSTH_DIGEST_LENGTH = 32;
    public static final int GOSTH2012_32_DIGEST_LENGTH = 32;
    public static final int GOSTH2012_64_DIGEST_LENGTH = 64;

    public static final int GOSTS_SIGN_LENGTH = 64;

    /**
     * Private-key buffer size used by GostEcKeyGen and by the 3.4 probe; GOSTS_Y_LENGTH below
     * works out to 64 * 2 = 128 bytes.
     */
    public static final int OPAQUE_PRIVATE_KEY_LENGTH = 36;
    public static final int GOSTS_Y_LENGTH = GOSTS_SIGN_LENGTH * 2;
    public static final int ECGOST_PUB_X_LENGTH = 32;
    public static final int ECGOST_PUB_Y_LENGTH = 32;

    public static final int ECGOST2012_512_PUB_X_LENGTH = 64;
    public static final int ECGOST2012_512_PUB_Y_LENGTH = 64;

    /**
     * ORed into an EC parameter id on the 2012 path. Its low 18 bits are clear, so the id passes
     * through unchanged: 0x7dc0000 | 12 = 0x7dc000c.
     */
    public static final int ECGOST2012_ALG_MASK = 0x7dc0000;

    public static final int MKEY_MAX_LENGTH = 262;

    /**
     * Order matters here: the library must be loaded before detectVersion calls getFullVersion,
     * and the instance is built last so that CADB_init runs against the loaded library.
     */
    static
    {
        NarSystem.loadLibrary(CryptoCom.class, "ibank2ccom");
        String version_;
        // Only UnsatisfiedLinkError is caught, which the JVM raises when the loaded library lacks
        // the getFullVersion entry point. The probes inside detectVersion handle their own
        // RuntimeException, so any other failure aborts class initialization.
        try
        {
            version_ = detectVersion();
        }
        catch (UnsatisfiedLinkError e)
        {
            version_ = V3_2;
        }
        version = version_;
        // Published as a system property, for example "3.3.4" after a successful 2012 probe on a
        // library reporting 3.3.
        System.getProperties().put("ccom.version", version);
        instance = new CryptoCom();
    }

    /**
     * Every construction calls CADB_init again; only the static instance is built by this class
     * itself.
     */
    protected CryptoCom()
    {
        CADB_init();
    }

    /**
     * Calls CADB_close when the object is collected. The shared instance is reachable from a
     * static field, so it stays uncollected while the class is loaded.
     */
    @Override
    protected void finalize()
    {
        CADB_close();
    }

    public static CryptoCom getInstance()
    {
        return instance;
    }

    private static native void CADB_init();

    private static native void CADB_close();

    /**
     * Always returns true; reaching this method requires the static initializer, and so the
     * library load, to have succeeded.
     */
    public static boolean canBeUsed()
    {
        return true;
    }

    /**
     * Cipher classes use GOSTE_new in their constructor, GOSTE_init in init, GOSTE_update in crypt
     * and GOSTE_free in finalize.
     */
    public static native long GOSTE_new();

    public static native void GOSTE_init(long pContext, int mode, int dir, byte[] key, byte[] iv, int paramSet);

    public static native void GOSTE_update(long pContext, byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen);

    public static native void GOSTE_mac_update(long pContext, byte[] input, int inputOffset, int inputLen);

    public static native byte[] GOSTE_mac_final(long pContext);

    public static native void GOSTE_clean(long pContext);

    public static native void GOSTE_free(long pContext);

    /**
     * GOSTH_new pairs with GOSTH_init, and GOSTH2012_new(length) with GOSTH2012_init. Both digest
     * classes reset by calling GOSTH_clean and then the matching init, and both use GOSTH_update,
     * GOSTH_final and GOSTH_free.
     */
    public static native long GOSTH_new();

    public static native long GOSTH2012_new(int length);

    public static native void GOSTH_init(long pContext, byte[] iv, int paramSet);

    public static native void GOSTH2012_init(long pContext);

    public static native void GOSTH_update(long pContext, byte[] input, int inputOffset, int inputLen);

    public static native byte[] GOSTH_final(long pContext);

    public static native void GOSTH_clean(long pContext);

    public static native void GOSTH_free(long pContext);

    /**
     * Key generation returns nothing and fills the caller's arrays, so the caller sizes them, for
     * example OPAQUE_PRIVATE_KEY_LENGTH for the private key.
     */
    public static native void GOSTS_generate_key(long pContext, int paramSet, byte[] privateKey, byte[] publicKeyY);

    public static native void GOSTS_generate_public_key(long pContext, int paramSet, byte[] privateKey, byte[] publicKeyY);

    public static native byte[] GOSTS_sign_digest(long pContext, int paramSet, byte[] digest, byte[] privateKey);

    /**
     * Verification takes no context handle, unlike signing, which needs a key container's context.
     */
    public static native boolean GOSTS_verify_digest(int paramSet, byte[] digest, byte[] sign, byte[] publicKey);

    public static native void ECGOST_generate_key(long pContext, int paramSet, byte[] privKey, byte[] pubKeyX, byte[] pubKeyY);

    public static native void ECGOST_generate_public_key(long pContext, int paramSet, byte[] privKey, byte[] pubX, byte[] pubY);

    public static native byte[] ECGOST_sign_digest(long pContext, int paramSet, byte[] digest, byte[] privateKey);

    public static native boolean ECGOST_verify_digest(int paramSet, byte[] digest, byte[] sign, byte[] pubX, byte[] pubY);

    public static native long PSE_CTX_new();

    public static native void PSE_CTX_generate(long pContext);

    public static native void PSE_CTX_read(long pContext);

    /**
     * Unlike the other natives, this is an instance method, so it is called through getInstance().
     */
    public native void PSE_CTX_free(long pContext);

    public static native void PSE_CTX_set_mkey(long pContext, byte[] mkey);

    public static native byte[] PSE_CTX_get_mkey(long pContext);

    public static native void PSE_CTX_set_masks(long pContext, byte[] masks);

    public static native byte[] PSE_CTX_get_masks(long pContext);

    public static native void PSE_CTX_set_kek(long pContext, byte[] kek);

    public static native byte[] PSE_CTX_get_kek(long pContext);

    public static native void PSE_CTX_set_rand(long pContext, byte[] rand);

    public static native byte[] PSE_CTX_get_rand(long pContext);

    /**
     * Each call creates a new native context and a new container; nothing is cached here.
     */
    public static CComKeyContainer initRNG(KeyboardRandomCallback c)
    {
        // the container keeps the native RNG context
        return new CComKeyContainer(initRNGThroughCallback(c));
    }

    private static native long initRNGThroughCallback(KeyboardRandomCallback c);

    public static native void RAND_bytes(byte[] bytes);

    public static native long CCOM_KeyAgreeNew();

    public static native void CCOM_KeyAgreeGenerateKeyPair(long pContext, int paramSet);

    public static native void CCOM_KeyAgreeGetPublicKey(long pContext, byte[] pubX, byte[] pubY);

    public static native void CCOM_KeyAgreeSetPeerPublicKey(long pContext, int paramSet, byte[] pubX, byte[] pubY);

    public static native void CCOM_KeyAgreeFree(long pContext);

    /**
     * Returns the value cached by the static initializer without querying the library again; it
     * may be "Unknown".
     */
    public static String getVersion()
    {
        return version;
    }

    public static native String getFullVersion();

    /**
     * Classifies the library by the first line of getFullVersion. "Crypto-COM 3.3" and "Crypto-COM
     * 3.4" are refined by a probe key generation on the shared KeyMaterial container, and any
     * other line gives UNKNOWN_VERSION. The probe's key bytes are discarded; only whether
     * ECGOST_generate_key throws a RuntimeException decides the result.
     */
    private static String detectVersion()
    {
        String version_;
        // Text without a newline is compared whole. "Crypto-COM 3.4\n..." compares as "Crypto-COM
        // 3.4", while a first line with a trailing space falls to default.
        switch (getFullVersion().split("\n")[0])
        {
            case "Crypto-COM 3.3":
                // a successful 2012 key generation means 3.3.4
                CComKeyContainer container = KeyMaterial.sharedContainer;
                byte[] bytes_ = new byte[36 + 4];
                byte[] bytes2 = new byte[ECGOST_PUB_X_LENGTH];
                byte[] bytes3 = new byte[ECGOST_PUB_Y_LENGTH];
                try
                {
                    ECGOST_generate_key(container.getContext(), ECGOST2012_ALG_MASK | ECGOST_PARAMS_CP_A, bytes_, bytes2, bytes3);
                }
                catch (RuntimeException e)
                {
                    version_ = V3_3;
                    break;
                }
                version_ = V3_3_4;
                break;
            case "Crypto-COM 3.4":
                // a failing key generation with plain parameters means 3.4.1
                container = KeyMaterial.sharedContainer;
                bytes_ = new byte[OPAQUE_PRIVATE_KEY_LENGTH];
                bytes2 = new byte[ECGOST_PUB_X_LENGTH];
                bytes3 = new byte[ECGOST_PUB_Y_LENGTH];
                try
                {
                    ECGOST_generate_key(container.getContext(), ECGOST_PARAMS_CP_A, bytes_, bytes2, bytes3);
                }
                catch (RuntimeException e)
                {
                    version_ = V3_4_1;
                    break;
                }
                version_ = V3_4;
                break;
            default:
                version_ = UNKNOWN_VERSION;
                break;
        }
        return version_;
    }

    /**
     * Holds the buffers behind the container used by detectVersion's probes, sized 230, 32, 36 and
     * 36 bytes. As a nested class it is initialized on first access to sharedContainer, so it is
     * never built when the library reports a version other than 3.3 or 3.4.
     */
    final static class KeyMaterial
    {
        private static final byte[] keyPool = new byte[ 230 ];

        private static final byte[] maskBytes = new byte[ 32 ];

        private static final byte[] kekBytes = new byte[ 36 ];

        private static final byte[] randBytes = new byte[ 36 ];

        private static final CComKeyContainer sharedContainer = new CComKeyContainer(keyPool, maskBytes, kekBytes, randBytes);
    }
}
