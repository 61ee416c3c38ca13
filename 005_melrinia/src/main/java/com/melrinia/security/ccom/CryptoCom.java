/*
 * Binds Java to a native GOST cryptography library through JNI. Loading the class loads the
 * library, works out which library release is present and creates one shared instance whose
 * constructor initialises the native side. Cipher, hash, signature, key-agreement and
 * key-container operations are static native methods that work on opaque long handles: a *_new
 * call returns a handle, *_init configures it, *_update feeds data, *_final or *_mac_final yields
 * output, and *_free releases it. The integer constants select parameter sets, S-boxes, modes and
 * buffer sizes for those calls; detectVersion passes a parameter id as cryptd, with or without
 * ECGOST2012_ALG_MASK OR-ed in.
 */
package com.melrinia.security.ccom;

import com.melrinia.jni.NarSystem;
import com.melrinia.security.KeyboardRandomCallback;

/**
 * Интерфейс для криптографической библиотеки Crypto-COM
 *
 */
public class CryptoCom {

    static {
        // Runs first among the static initialisers, so every native method, the version probe
        // included, is bound before anything calls it.
        NarSystem.loadLibrary(CryptoCom.class, "ibank2ccom");
    }
    
    static public final String V3_2          = "3.2";
    static public final String V3_3          = "3.3";     
    static public final String V3_3_4        = "3.3.4";
    
    static public final String V3_4          = "3.4";     
    static public final String V3_4_1        = "3.4.1";    
    
    static public final String UNKNOWN_VERSION = "Unknown";

    /**
     * Set once during class initialisation; getVersion returns it without probing again.
     */
    private static final String detectedVersion;
    
    // Определяем версию загруженной библиотеки
    static {
        String version = V3_2;
        try {
            // If the loaded library lacks an entry point the probe needs, the UnsatisfiedLinkError
            // is read as release 3.2; any other throwable escapes and class initialisation fails.
            version = CryptoCom.detectVersion();
        }
        catch (UnsatisfiedLinkError e){
            version = V3_2;
        }
        detectedVersion = version;
        
        // Publishes the result as the system property ccom.version, so it can be read without
        // referring to this class.
        System.getProperties().put("ccom.version", detectedVersion);
    }

     
    /**
     * Declared after the version block, so the probe runs before this constructor calls CADB_init;
     * as a static final field the instance stays reachable while the class is loaded.
     */
    private static final CryptoCom instance = new CryptoCom();

    /**
     * Parameter and S-box ids: signature sets 1 to 10, elliptic-curve sets 11 to 17 and 42 to 43,
     * hash S-boxes 21 to 23, cipher S-boxes 31 to 35; the ranges do not overlap, but
     * GOSTE_SBOX_TEST reuses the hash test value 23 and each DEFAULT repeats another id.
     */
    public static final int GOSTS_PARAMS_SC = 1;	/* Self-Check parameters */
    public static final int GOSTS_PARAMS_SC_DH=2;	/* Self-Check parameters */
    public static final int GOSTS_PARAMS_CP_A=3;	/* CryptoPro parameters 1 (A)*/
    public static final int GOSTS_PARAMS_CP_B=4;	/* CryptoPro parameters 2 (B)*/
    public static final int GOSTS_PARAMS_CP_C=5;	/* CryptoPro parameters 3 (C)*/
    public static final int GOSTS_PARAMS_CP_D=6;	/* CryptoPro parameters 4 (D)*/
    public static final int GOSTS_PARAMS_CP_XA=7;	/* CryptoPro parameters 5 (XA)*/
    public static final int GOSTS_PARAMS_CP_XB=8;	/* CryptoPro parameters 6 (XB)*/
    public static final int GOSTS_PARAMS_CP_XC=9;	/* CryptoPro parameters 7 (XC)*/
    public static final int GOSTS_PARAMS_TEST=10;	/* SCTest parameters */
    public static final int GOSTS_PARAMS_DEFAULT = GOSTS_PARAMS_SC;

    public static final int ECGOST_PARAMS_SC = 11; /* Self-Check parameters */
    public static final int ECGOST_PARAMS_CP_A = 12; /* CryptoPro parameters 1 (ECC) (A)*/
    public static final int ECGOST_PARAMS_CP_B = 13; /* CryptoPro parameters 2 (ECC) (B)*/
    public static final int ECGOST_PARAMS_CP_C = 14; /* CryptoPro parameters 3 (ECC) (C)*/
    public static final int ECGOST_PARAMS_CP_XA = 15; /* CryptoPro parameters 1 (ECC) (A) for Key Exchange*/
    public static final int ECGOST_PARAMS_CP_XB = 16; /* CryptoPro parameters 2 (ECC) (B) for Key Exchange*/
    public static final int ECGOST_PARAMS_TEST = 17; /* SCTest parameters */
    public static final int ECGOST_PARAMS_DEFAULT = ECGOST_PARAMS_SC;

    public static final int ECGOST_PARAMS_512_A = 42; /* CryptoPro parameters 1 (ECC) (GOST 2012-512) (A) */
    public static final int ECGOST_PARAMS_512_B = 43; /* CryptoPro parameters 2 (ECC) (GOST 2012-512) (B) */
    public static final int ECGOST2012_512_PARAMS_DEFAULT = ECGOST_PARAMS_512_A;

    public static final int GOSTH_SBOX_SC = 21;         /* Self-Check Hash SBox */
    public static final int GOSTH_SBOX_CP = 22;         /* CryptoPro Hash SBox  */
    public static final int GOSTH_SBOX_TEST = 23;       /* Test  Hash SBox      */
    public static final int GOSTH_SBOX_DEFAULT = GOSTH_SBOX_SC; /* Default Hash SBox    */
    
    public static final int GOSTE_SBOX_SC = 31;         /* Self-check Sbox      */
    public static final int GOSTE_SBOX_CP_A = 32;       /* CryptoPro  Sbox      */
    public static final int GOSTE_SBOX_CP_B = 33;       /* CryptoPro  Sbox      */
    public static final int GOSTE_SBOX_CP_C = 34;       /* CryptoPro  Sbox      */
    public static final int GOSTE_SBOX_CP_D = 35;       /* CryptoPro  Sbox      */
    public static final int GOSTE_SBOX_TEST = GOSTH_SBOX_TEST;        /* Test  Sbox           */
    public static final int GOSTE_SBOX_DEFAULT = GOSTE_SBOX_SC; /* Default Sbox         */

    /**
     * Direction flags for GOSTE_init: encrypt is 1 and decrypt 0, the reverse of the 0/1 mode
     * numbers the cipher classes accept.
     */
    public static final int GOSTE_ENCRYPT = 1;
    public static final int GOSTE_DECRYPT = 0;

    public static final int GOSTE_MODE_ECB = 0;      /* Simple Mode Encryption   */
    public static final int GOSTE_MODE_GAMMA = 1;    /* Gamma Mode Encryption                        */
    public static final int GOSTE_MODE_CFB = 2;              /* Feedback Mode Encryption             */
    public static final int GOSTE_MODE_MAC = 3;              /* MAC Mode                                     */

    /**
     * Byte sizes: 8-byte blocks, an 8-byte synchro and a 32-byte key, matching the checks in the
     * cipher classes.
     */
    public static final int GOSTE_BLOCK_LENGTH = 8;
    public static final int GOSTE_IV_LENGTH = GOSTE_BLOCK_LENGTH;
    public static final int GOSTE_KEY_LENGTH = 32;

    public static final int GOSTE_MAC_LENGTH = 4;

    public static final int GOSTH_BLOCK_LENGTH = 32;
    public static final int GOSTH_DIGEST_LENGTH = GOSTH_BLOCK_LENGTH;
    
    public static final int GOSTH2012_32_DIGEST_LENGTH = GOSTH_BLOCK_LENGTH;
    /**
     * 32 * 2 = 64 bytes for the 512-bit variant.
     */
    public static final int GOSTH2012_64_DIGEST_LENGTH = GOSTH_BLOCK_LENGTH * 2;

    public static final int GOSTS_SIGN_LENGTH = 64; 
    
	/*!Закодированная часть закрытого ключа ГОСТ.*/
    public static final int OPAQUE_PRIVATE_KEY_LENGTH = 4+GOSTH_DIGEST_LENGTH;
    public static final int GOSTS_Y_LENGTH = 128;
    
    public static final int ECGOST_PUB_X_LENGTH = 32;
    public static final int ECGOST_PUB_Y_LENGTH = 32;

    public static final int ECGOST2012_512_PUB_X_LENGTH = 64;
    public static final int ECGOST2012_512_PUB_Y_LENGTH = 64;

    /**
     * OR-ed into a parameter id in the version probe: 0x07DC0000 | ECGOST_PARAMS_CP_A (12) gives
     * 0x07DC000C; the low bits leave room for every id defined here, the largest being 43.
     */
    public static final int ECGOST2012_ALG_MASK = 0x07DC0000;

    public static final int MKEY_MAX_LENGTH = 262;
    
    /**
     * Each construction calls CADB_init; within this class that happens once, for the static
     * instance.
     */
    protected CryptoCom() {
        CADB_init();
    }

    @Override
    protected void finalize () {
        // Pairs the constructor's CADB_init with CADB_close when the instance is finalised.
        CADB_close();
    }

    public static CryptoCom getInstance() {
        return instance;
    }


    private static native void CADB_init();
    private static native void CADB_close();


    /**
     * Always returns true; nothing is checked.
     */
    public static boolean canBeUsed() {
        return true;
    }


    /**
     * Returns a cipher context handle that must go through GOSTE_init before GOSTE_update and be
     * released with GOSTE_free, as the Gost*Cipher classes do.
     */
    public static native long      GOSTE_new();
    /*mode - один из GOSTE_MODE_*, direction - GOSTE_ENCRYPT или GOSTE_DECRYPT*/
    public static native void      GOSTE_init(long cedHandle, int mode, int direction, byte[] secrkey, byte[] syncro, int cryptd);
	public static native void      GOSTE_update(long geHandle, byte[] src, int srcOffset, byte[] dst, int dstOffset, int len);
	/**
	 * MAC-mode counterparts of GOSTE_update and a final call; GOSTE_MAC_LENGTH defines a 4-byte
	 * MAC size.
	 */
	public static native void      GOSTE_mac_update(long geHandle, byte[] src, int srcOffset, int len);
	public static native byte[]    GOSTE_mac_final(long geHandle);
    public static native void      GOSTE_clean(long geHandle);
    public static native void      GOSTE_free(long cedHandle);

    public static native long      GOSTH_new();
    public static native long     GOSTH2012_new(final int bitlen);
    
    /**
     * Hash handles follow the same new, init, update, final, free cycle; GOSTH_init takes a start
     * hash and cryptd, GOSTH2012_init takes neither.
     */
    public static native void     GOSTH_init(long ghHandle, byte[] hash, int cryptd);
    public static native void     GOSTH2012_init(long ghHandle);
    
    public static native void      GOSTH_update(long ghHandle, byte[] hash, int offset, int length);
    public static native byte[]    GOSTH_final(long ghHandle);
    public static native void      GOSTH_clean(long ghHandle);
    public static native void      GOSTH_free(long ghHandle);

    public static native void     GOSTS_generate_key(long gsHandle, int cryptd, byte[] priv, byte[] pub);
    public static native void     GOSTS_generate_public_key(long gsHandle, int cryptd, byte[] priv, byte[] pub);
    public static native byte[]   GOSTS_sign_digest(long gsHandle, int cryptd, byte[] digest, byte[] priv);
    /**
     * Verification takes no handle, only cryptd, digest, signature and public key.
     */
    public static native boolean  GOSTS_verify_digest(int cryptd, byte[] digest, byte[] sign, byte[] pub);
    
    /**
     * Key generation fills caller-supplied priv, pubX and pubY arrays instead of returning them,
     * so callers size them from the length constants; the probe below uses 36 or 40 bytes for priv
     * and 32 bytes each for X and Y.
     */
    public static native void ECGOST_generate_key(long gsHandle, int cryptd, byte[] priv, byte[] pubX, byte[] pubY);
    public static native void ECGOST_generate_public_key(long gsHandle, int cryptd, byte[] priv, byte[] pubX, byte[] pubY);
    public static native byte[]   ECGOST_sign_digest(long gsHandle, int cryptd, byte[] digest, byte[] priv);
    public static native boolean  ECGOST_verify_digest(int cryptd, byte[] digest, byte[] sign, byte[] pubX, byte[] pubY);

    public static native long      PSE_CTX_new();
    public static native void     PSE_CTX_generate(long ctxHandle);
    public static native void     PSE_CTX_read(long ctxHandle);
    /**
     * Unlike its neighbours this is an instance method, so it is called through an object such as
     * getInstance().
     */
    public native        void     PSE_CTX_free(long ctxHandle);
    public static native void     PSE_CTX_set_mkey(long ctxHandle, byte[] mkey);
    public static native byte[]   PSE_CTX_get_mkey(long ctxHandle);
    public static native void     PSE_CTX_set_masks(long ctxHandle, byte[] masks);
    public static native byte[]   PSE_CTX_get_masks(long ctxHandle);
    public static native void     PSE_CTX_set_kek(long ctxHandle, byte[] kek);
    public static native byte[]   PSE_CTX_get_kek(long ctxHandle);
    public static native void     PSE_CTX_set_rand(long ctxHandle, byte[] rand);
    public static native byte[]   PSE_CTX_get_rand(long ctxHandle);
    
    
    /**
     * The callback goes to native code as given; the returned native handle is wrapped in a new
     * CComKeyContainer.
     */
    public static CComKeyContainer initRNG(KeyboardRandomCallback callback) {
        long handle = initRNGThroughCallback(callback);
        return new CComKeyContainer(handle);
    }

    private static native long initRNGThroughCallback(KeyboardRandomCallback callback);

    public static native void RAND_bytes (byte[] out);
    
    /**
     * Returns a key-agreement handle that each following CCOM_KeyAgree* call takes and
     * CCOM_KeyAgreeFree releases.
     */
    public static native long CCOM_KeyAgreeNew();
    public static native void CCOM_KeyAgreeGenerateKeyPair(final long keyAgreeHandle, final int cryptd);
    public static native void CCOM_KeyAgreeGetPublicKey(final long keyAgreeHandle,
    	byte[] opaqueg, byte[] pub);
    public static native void CCOM_KeyAgreeSetPeerPublicKey(final long keyAgreeHandle,
    	final int cryptd, byte[] opaqueg, byte[] pub);
    
    public static native void CCOM_KeyAgreeFree(final long keyAgreeHandle);
    
    
    // получение версии CRYPTO-COM
    public static String getVersion () {
        // Returns the cached result of class initialisation: V3_2 on a link failure, otherwise
        // whatever detectVersion chose.
        return detectedVersion;
    }
    
    public static native String getFullVersion();
    
    /**
     * Picks the release from the first line of getFullVersion and, where one first line covers two
     * releases, from whether a trial elliptic-curve key generation throws.
     */
    private static String detectVersion() {
        String version = UNKNOWN_VERSION;
        
        String fullVersion = getFullVersion();
        
            
        // Without a newline the whole string is element 0, so "Crypto-COM 3.4" alone still matches
        // the 3.4 case.
        String[] versionLines = fullVersion.split("\n");

        // Подверсии различаются по результату пробной генерации ключа
        switch (versionLines[0]) {
            case "Crypto-COM 3.3": //V3_3 или V3_3_4
                CComKeyContainer kcon = KeyMaterialHolder.defaultContainer;
                // A 40-byte private buffer, four bytes longer than OPAQUE_PRIVATE_KEY_LENGTH; the
                // generated keys are thrown away, only success or failure counts.
                byte[] privKey = new byte[OPAQUE_PRIVATE_KEY_LENGTH+4];
                byte[] pubKeyX = new byte[ECGOST_PUB_X_LENGTH];
                byte[] pubKeyY = new byte[ECGOST_PUB_Y_LENGTH];
                try {
                    // With ECGOST2012_ALG_MASK OR-ed in, success means 3.3.4 and a
                    // RuntimeException means 3.3; errors that are not RuntimeException propagate.
                    ECGOST_generate_key(kcon.getContext(), ECGOST2012_ALG_MASK | ECGOST_PARAMS_CP_A, privKey, pubKeyX, pubKeyY);               
                    version = V3_3_4;
                }
                catch (RuntimeException e) {
                    version = V3_3;
                }                
                
                break;    
                
            case "Crypto-COM 3.4": //V3_4 или V3_4_1            
                CComKeyContainer kcon1 = KeyMaterialHolder.defaultContainer;
                byte[] privKey1 = new byte[OPAQUE_PRIVATE_KEY_LENGTH];
                byte[] pubKeyX1 = new byte[ECGOST_PUB_X_LENGTH];
                byte[] pubKeyY1 = new byte[ECGOST_PUB_Y_LENGTH];
                try{
                    // The plain CP_A id with a 36-byte buffer: success gives 3.4 and a
                    // RuntimeException gives 3.4.1, so here success points to the older release.
                    ECGOST_generate_key(kcon1.getContext(), ECGOST_PARAMS_CP_A, privKey1, pubKeyX1, pubKeyY1);
                    version = V3_4;
                }
                catch(RuntimeException e){
                    version = V3_4_1;
                }
                break;            
            // Any other first line, including a release outside these two cases, yields
            // UNKNOWN_VERSION rather than V3_2.
            default:
                version = UNKNOWN_VERSION;
                break;
        }
        
        return version;
        
        
    }
    
}
