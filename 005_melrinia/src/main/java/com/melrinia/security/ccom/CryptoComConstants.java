package com.melrinia.security.ccom;

/**
 * Holds the same values as the constants in CryptoCom, so classes can take them by implementing
 * this interface; both copies must be kept equal by hand.
 */
public interface CryptoComConstants {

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
    /**
     * The default is the self-check set, not a CryptoPro one.
     */
    public static final int GOSTS_PARAMS_DEFAULT = GOSTS_PARAMS_SC;

    public static final int ECGOST_PARAMS_SC = 11; /* Self-Check parameters */
    public static final int ECGOST_PARAMS_CP_A = 12; /* CryptoPro parameters 1 (ECC) (A)*/
    public static final int ECGOST_PARAMS_CP_B = 13; /* CryptoPro parameters 2 (ECC) (B)*/
    public static final int ECGOST_PARAMS_CP_C = 14; /* CryptoPro parameters 3 (ECC) (C)*/
    public static final int ECGOST_PARAMS_CP_XA = 15; /* CryptoPro parameters 1 (ECC) (A) for Key Exchange*/
    public static final int ECGOST_PARAMS_CP_XB = 16; /* CryptoPro parameters 2 (ECC) (B) for Key Exchange*/
    public static final int ECGOST_PARAMS_TEST = 17; /* SCTest parameters */
    /**
     * The default is the self-check set; 512-bit keys have their own default below.
     */
    public static final int ECGOST_PARAMS_DEFAULT = ECGOST_PARAMS_SC;

    public static final int ECGOST_PARAMS_512_A = 42; /* CryptoPro parameters 1 (ECC) (GOST 2012-512) (A) */
    public static final int ECGOST_PARAMS_512_B = 43; /* CryptoPro parameters 2 (ECC) (GOST 2012-512) (B) */
    /**
     * The 512-bit ids 42 and 43 lie outside the 11-17 range of the 256-bit elliptic-curve sets.
     */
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
    /**
     * Equals 23, the hash test SBox, not a separate cipher value.
     */
    public static final int GOSTE_SBOX_TEST = GOSTH_SBOX_TEST;        /* Test  Sbox           */
    public static final int GOSTE_SBOX_DEFAULT = GOSTE_SBOX_SC; /* Default Sbox         */

    public static final int GOSTE_ENCRYPT = 1;
    /**
     * DECRYPT is 0, the reverse of the cipher classes, whose init maps their mode 0 to encrypt.
     */
    public static final int GOSTE_DECRYPT = 0;

    public static final int GOSTE_MODE_ECB = 0;      /* Simple Mode Encryption   */
    public static final int GOSTE_MODE_GAMMA = 1;    /* Gamma Mode Encryption                        */
    public static final int GOSTE_MODE_CFB = 2;              /* Feedback Mode Encryption             */
    public static final int GOSTE_MODE_MAC = 3;              /* MAC Mode                                     */

    public static final int GOSTE_BLOCK_LENGTH = 8;
    /**
     * The sync vector is one 8-byte block long.
     */
    public static final int GOSTE_IV_LENGTH = GOSTE_BLOCK_LENGTH;
    public static final int GOSTE_KEY_LENGTH = 32;

    public static final int GOSTE_MAC_LENGTH = 4;

    public static final int GOSTH_BLOCK_LENGTH = 32;
    public static final int GOSTH_DIGEST_LENGTH = GOSTH_BLOCK_LENGTH;
    
    public static final int GOSTH2012_32_DIGEST_LENGTH = GOSTH_BLOCK_LENGTH;
    /**
     * 32 bytes for the 256-bit digest, 64 bytes for the 512-bit one.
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
     * Ored with a parameter id to select the 2012 variant.
     */
    public static final int ECGOST2012_ALG_MASK = 0x07DC0000;

    /**
     * Maximum master key length in bytes.
     */
    public static final int MKEY_MAX_LENGTH = 262;
    
}
