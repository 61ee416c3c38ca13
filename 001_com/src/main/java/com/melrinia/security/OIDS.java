/*
 * Maps the names of GOST hash and signature algorithms, elliptic curve parameter sets and 1994
 * parameter sets to their object identifiers and back. It also links each parameter-set OID to the
 * key algorithm it belongs to. The three static tables are filled once when the class loads and
 * are only read afterwards. getParamsByName chains the lookups: name to parameter OID, parameter
 * OID to key algorithm OID, and then a params wrapper class chosen by that algorithm. The three
 * 2012-256 CryptoPro names have no OIDs of their own; they resolve to the 2001 CryptoPro OIDs and
 * are sent to the 2012 wrapper by an explicit check.
 */
package com.melrinia.security;


import java.util.Hashtable;

/**
 * Public constants come in pairs, a readable name and its dotted OID, used as the keys and values
 * of the tables below.
 */
public class OIDS {

    // OIDs

    public static final String GOST3411_1994 = "GOST R 34.11-1994";
    public static final String GOST3411_1994_OID = "1.2.643.2.2.9";

    public static final String GOST3411_2012_256 = "GOST R 34.11-2012-256";
    public static final String GOST3411_2012_256_OID = "1.2.643.7.1.1.2.2";

    public static final String GOST3411_2012_512 = "GOST R 34.11-2012-512";
    public static final String GOST3411_2012_512_OID = "1.2.643.7.1.1.2.3";

    public static final String GOST3410_1994 = "GOST R 34.10-1994";
    public static final String GOST3410_1994_OID = "1.2.643.2.2.4";

    public static final String GOST3410_2001_KEY = "GOST R 34.10-2001";
    public static final String GOST3410_2001_KEY_OID = "1.2.643.2.2.19";

    /**
     * Same text as GOST3410_2001_KEY, so in oidByName both constants act as one key.
     */
    public static final String GOST3410_2001 = "GOST R 34.10-2001";
    public static final String GOST3410_2001_OID = "1.2.643.2.2.3";

    public static final String GOST3410_2012_256_KEY = "GOST R 34.10-2012-256";
    public static final String GOST3410_2012_256_KEY_OID = "1.2.643.7.1.1.1.1";

    public static final String GOST3410_2012_256_GOST3411_2012_256_SIGN = "GOST R 34.10-2012-256/GOST R 34.11-2012-256";
    public static final String GOST3410_2012_256_GOST3411_2012_256_SIGN_OID = "1.2.643.7.1.1.3.2";

    public static final String GOST3410_2012_512_KEY = "GOST R 34.10-2012-512";
    public static final String GOST3410_2012_512_KEY_OID = "1.2.643.7.1.1.1.2";

    public static final String GOST3410_2012_512_GOST3411_2012_512_SIGN = "GOST R 34.10-2012-512/GOST R 34.11-2012-512";
    public static final String GOST3410_2012_512_GOST3411_2012_512_SIGN_OID = "1.2.643.7.1.1.3.3";

    public static final String GOST3410_2001_TEST = "id-GostR3410-2001-TestParamSet";
    public static final String GOST3410_2001_TEST_OID = "1.2.643.2.2.35.0";

    public static final String GOST3410_2001_CRYPTOPRO_A = "id-GostR3410-2001-CryptoPro-A-ParamSet";
    public static final String GOST3410_2001_CRYPTOPRO_A_OID = "1.2.643.2.2.35.1";
    public static final String GOST3410_2001_CRYPTOPRO_B = "id-GostR3410-2001-CryptoPro-B-ParamSet";
    public static final String GOST3410_2001_CRYPTOPRO_B_OID = "1.2.643.2.2.35.2";
    public static final String GOST3410_2001_CRYPTOPRO_C = "id-GostR3410-2001-CryptoPro-C-ParamSet";
    public static final String GOST3410_2001_CRYPTOPRO_C_OID = "1.2.643.2.2.35.3";
    public static final String SECP256R1 = "secp256r1";
    public static final String SECP256R1_OID = "1.2.840.10045.3.1.7";

    public static final String GOST3410_2012_TC26_A = "id-tc26-gost-3410-12-512-paramSetA";
    public static final String GOST3410_2012_TC26_A_OID = "1.2.643.7.1.2.1.2.1";
    public static final String GOST3410_2012_TC26_B = "id-tc26-gost-3410-12-512-paramSetB";
    public static final String GOST3410_2012_TC26_B_OID = "1.2.643.7.1.2.1.2.2";

    /**
     * These names have no OID constants; oidByName points them to the 2001 CryptoPro parameter
     * OIDs.
     */
    public static final String GOST3410_2012_CRYPTOPRO_A = "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
    public static final String GOST3410_2012_CRYPTOPRO_B = "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
    public static final String GOST3410_2012_CRYPTOPRO_C = "id-GostR3410-2012-256-CryptoPro-C-ParamSet";

    public static final String GOST3410_1994_TEST = "id-GostR3410-94-TestParamSet";
    public static final String GOST3410_1994_TEST_OID = "1.2.643.2.2.32.0";

    public static final String GOST3410_1994_CRYPTOPRO_A = "id-GostR3410-94-CryptoPro-A-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_A_OID = "1.2.643.2.2.32.2";
    public static final String GOST3410_1994_CRYPTOPRO_B = "id-GostR3410-94-CryptoPro-B-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_B_OID = "1.2.643.2.2.32.3";
    public static final String GOST3410_1994_CRYPTOPRO_C = "id-GostR3410-94-CryptoPro-C-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_C_OID = "1.2.643.2.2.32.4";
    public static final String GOST3410_1994_CRYPTOPRO_D = "id-GostR3410-94-CryptoPro-C-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_D_OID = "1.2.643.2.2.32.5";

    public static final String GOST3410_1994_CRYPTOPRO_XCHG_A = "id-GostR3410-94-CryptoPro-XchA-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_XCHG_A_OID = "1.2.643.2.2.33.1";
    public static final String GOST3410_1994_CRYPTOPRO_XCHG_B = "id-GostR3410-94-CryptoPro-XchB-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_XCHG_B_OID = "1.2.643.2.2.33.2";
    public static final String GOST3410_1994_CRYPTOPRO_XCHG_C = "id-GostR3410-94-CryptoPro-XchC-ParamSet";
    public static final String GOST3410_1994_CRYPTOPRO_XCHG_C_OID = "1.2.643.2.2.33.3";

    /**
     * Raw Hashtables: a lookup with a null key throws NullPointerException, and the getters cast
     * values back to String.
     */
    private static Hashtable oidByName = new Hashtable();
    private static Hashtable nameByOid = new Hashtable();
    private static Hashtable paramsOidByOid = new Hashtable();
    
    static {
        nameByOid.put(GOST3411_1994_OID, GOST3411_1994);
        nameByOid.put(GOST3411_2012_256_OID, GOST3411_2012_256);
        nameByOid.put(GOST3411_2012_512_OID, GOST3411_2012_512);

        // The key OID and the signature OID map to the same name, so getName cannot tell them
        // apart.
        nameByOid.put(GOST3410_2001_KEY_OID, GOST3410_2001);
        nameByOid.put(GOST3410_2001_OID, GOST3410_2001);

        nameByOid.put(GOST3410_2012_256_KEY_OID, GOST3410_2012_256_KEY);
        nameByOid.put(GOST3410_2012_256_GOST3411_2012_256_SIGN_OID, GOST3410_2012_256_GOST3411_2012_256_SIGN);
        nameByOid.put(GOST3410_2012_512_KEY_OID, GOST3410_2012_512_KEY);
        nameByOid.put(GOST3410_2012_512_GOST3411_2012_512_SIGN_OID, GOST3410_2012_512_GOST3411_2012_512_SIGN);

        nameByOid.put(GOST3410_1994_TEST_OID, GOST3410_1994_TEST);
        nameByOid.put(GOST3410_1994_CRYPTOPRO_A_OID, GOST3410_1994_CRYPTOPRO_A);
        nameByOid.put(GOST3410_1994_CRYPTOPRO_B_OID, GOST3410_1994_CRYPTOPRO_B);
        nameByOid.put(GOST3410_1994_CRYPTOPRO_C_OID, GOST3410_1994_CRYPTOPRO_C);
        nameByOid.put(GOST3410_1994_CRYPTOPRO_D_OID, GOST3410_1994_CRYPTOPRO_D);

        nameByOid.put(GOST3410_1994_CRYPTOPRO_XCHG_A_OID, GOST3410_1994_CRYPTOPRO_XCHG_A);
        nameByOid.put(GOST3410_1994_CRYPTOPRO_XCHG_B_OID, GOST3410_1994_CRYPTOPRO_XCHG_B);
        nameByOid.put(GOST3410_1994_CRYPTOPRO_XCHG_C_OID, GOST3410_1994_CRYPTOPRO_XCHG_C);

        nameByOid.put(GOST3410_2001_TEST_OID, GOST3410_2001_TEST);
        nameByOid.put(GOST3410_2001_CRYPTOPRO_A_OID, GOST3410_2001_CRYPTOPRO_A);
        nameByOid.put(GOST3410_2001_CRYPTOPRO_B_OID, GOST3410_2001_CRYPTOPRO_B);
        nameByOid.put(GOST3410_2001_CRYPTOPRO_C_OID, GOST3410_2001_CRYPTOPRO_C);
        nameByOid.put(SECP256R1_OID, SECP256R1);

        nameByOid.put(GOST3410_2012_TC26_A_OID, GOST3410_2012_TC26_A);
        nameByOid.put(GOST3410_2012_TC26_B_OID, GOST3410_2012_TC26_B);

        oidByName.put(GOST3411_1994, GOST3411_1994_OID);
        oidByName.put(GOST3411_2012_256, GOST3411_2012_256_OID);
        oidByName.put(GOST3411_2012_512, GOST3411_2012_512_OID);

        oidByName.put(GOST3410_2001_KEY, GOST3410_2001_KEY_OID);
        // Replaces the entry made on the previous line because the two names are equal, so
        // getOID("GOST R 34.10-2001") yields the signature OID 1.2.643.2.2.3.
        oidByName.put(GOST3410_2001, GOST3410_2001_OID);

        oidByName.put(GOST3410_2012_256_KEY, GOST3410_2012_256_KEY_OID);
        oidByName.put(GOST3410_2012_256_GOST3411_2012_256_SIGN, GOST3410_2012_256_GOST3411_2012_256_SIGN_OID);
        oidByName.put(GOST3410_2012_512_KEY, GOST3410_2012_512_KEY_OID);
        oidByName.put(GOST3410_2012_512_GOST3411_2012_512_SIGN, GOST3410_2012_512_GOST3411_2012_512_SIGN_OID);

        oidByName.put(GOST3410_1994_TEST, GOST3410_1994_TEST_OID);
        oidByName.put(GOST3410_1994_CRYPTOPRO_A, GOST3410_1994_CRYPTOPRO_A_OID);
        oidByName.put(GOST3410_1994_CRYPTOPRO_B, GOST3410_1994_CRYPTOPRO_B_OID);
        oidByName.put(GOST3410_1994_CRYPTOPRO_C, GOST3410_1994_CRYPTOPRO_C_OID);
        oidByName.put(GOST3410_1994_CRYPTOPRO_D, GOST3410_1994_CRYPTOPRO_D_OID);

        oidByName.put(GOST3410_1994_CRYPTOPRO_XCHG_A, GOST3410_1994_CRYPTOPRO_XCHG_A_OID);
        oidByName.put(GOST3410_1994_CRYPTOPRO_XCHG_B, GOST3410_1994_CRYPTOPRO_XCHG_B_OID);
        oidByName.put(GOST3410_1994_CRYPTOPRO_XCHG_C, GOST3410_1994_CRYPTOPRO_XCHG_C_OID);

        oidByName.put(GOST3410_2001_TEST, GOST3410_2001_TEST_OID);
        oidByName.put(GOST3410_2001_CRYPTOPRO_A, GOST3410_2001_CRYPTOPRO_A_OID);
        oidByName.put(GOST3410_2001_CRYPTOPRO_B, GOST3410_2001_CRYPTOPRO_B_OID);
        oidByName.put(GOST3410_2001_CRYPTOPRO_C, GOST3410_2001_CRYPTOPRO_C_OID);
        oidByName.put(SECP256R1, SECP256R1_OID);

        oidByName.put(GOST3410_2012_TC26_A, GOST3410_2012_TC26_A_OID);
        oidByName.put(GOST3410_2012_TC26_B, GOST3410_2012_TC26_B_OID);

        // These entries go in one direction only, so getName on 1.2.643.2.2.35.1 still returns the
        // 2001 CryptoPro-A name.
        oidByName.put(GOST3410_2012_CRYPTOPRO_A, GOST3410_2001_CRYPTOPRO_A_OID);
        oidByName.put(GOST3410_2012_CRYPTOPRO_B, GOST3410_2001_CRYPTOPRO_B_OID);
        oidByName.put(GOST3410_2012_CRYPTOPRO_C, GOST3410_2001_CRYPTOPRO_C_OID);

        // Only parameter sets appear as keys here; hash, key and signature OIDs are absent, so
        // getParamsAlgOID returns null for their names.
        paramsOidByOid.put(GOST3410_1994_TEST_OID, GOST3410_1994_OID);
        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_A_OID, GOST3410_1994_OID);
        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_B_OID, GOST3410_1994_OID);
        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_C_OID, GOST3410_1994_OID);
        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_D_OID, GOST3410_1994_OID);

        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_XCHG_A_OID, GOST3410_1994_OID);
        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_XCHG_B_OID, GOST3410_1994_OID);
        paramsOidByOid.put(GOST3410_1994_CRYPTOPRO_XCHG_C_OID, GOST3410_1994_OID);

        paramsOidByOid.put(GOST3410_2001_TEST_OID, GOST3410_2001_OID);
        paramsOidByOid.put(GOST3410_2001_CRYPTOPRO_A_OID, GOST3410_2001_OID);
        paramsOidByOid.put(GOST3410_2001_CRYPTOPRO_B_OID, GOST3410_2001_OID);
        paramsOidByOid.put(GOST3410_2001_CRYPTOPRO_C_OID, GOST3410_2001_OID);
        // secp256r1 is grouped with GOST 34.10-2001, so getParamsByName builds a
        // GOST3410ECParamsWrapper for it.
        paramsOidByOid.put(SECP256R1_OID, GOST3410_2001_OID);

        // Both TC26 512-bit sets map to the 2012-512 key OID, which getParamsByName sends to the
        // 2012 wrapper.
        paramsOidByOid.put(GOST3410_2012_TC26_A_OID, GOST3410_2012_512_KEY_OID);
        paramsOidByOid.put(GOST3410_2012_TC26_B_OID, GOST3410_2012_512_KEY_OID);
    }

    /**
     * Returns null for any OID not put above, including GOST3410_1994_OID, which appears only as a
     * value in paramsOidByOid.
     */
    public static String getName(String paramsOid) {
        return (String)nameByOid.get(paramsOid);
    }

    public static String getOID(String paramsName) {
        return (String)oidByName.get(paramsName);
    }
    
    /**
     * Resolves a parameter-set name to its key algorithm OID in two steps. For example,
     * id-GostR3410-2001-CryptoPro-A-ParamSet gives 1.2.643.2.2.35.1 and then 1.2.643.2.2.3. A
     * known name that is not a parameter set, such as GOST R 34.11-1994, gets null from the second
     * table.
     */
    public static String getParamsAlgOID(String paramsName) {
        // Checked first because the table path would return the 2001 key OID for these names,
        // since they share the 2001 parameter OIDs; a null name passes this test and fails only at
        // the Hashtable lookup.
        if (GOST3410_2012_CRYPTOPRO_A.equals(paramsName) || GOST3410_2012_CRYPTOPRO_B.equals(paramsName) || GOST3410_2012_CRYPTOPRO_C.equals(paramsName))
            return GOST3410_2012_256_KEY_OID;
        else {
            String paramsOID = (String)oidByName.get(paramsName);
            return paramsOID != null ? (String)paramsOidByOid.get(paramsOID) : null;
        }
    }    

    /**
     * Throws IllegalArgumentException for unknown names and for names whose algorithm OID matches
     * none of the branches below.
     */
    public static AlgParamSpec getParamsByName(String paramsName) {
	     String keyAlgOID = OIDS.getParamsAlgOID(paramsName);
	     if (keyAlgOID == null)
	         throw new IllegalArgumentException(paramsName);
         if (OIDS.GOST3410_2012_512_KEY_OID.equals(keyAlgOID) || OIDS.GOST3410_2012_256_KEY_OID.equals(keyAlgOID))  { 
             // For a 2012-256 CryptoPro name the wrapper gets the 2001 parameter OID; for example,
             // CryptoPro-A yields 1.2.643.2.2.35.1.
             return new GOST3410ECParamsWrapper2012(OIDS.getOID(paramsName));
	     }
         if (OIDS.GOST3410_2001_OID.equals(keyAlgOID))
	         return new GOST3410ECParamsWrapper(OIDS.getOID(paramsName));
         // Reached for the 1994 test, CryptoPro and exchange parameter sets.
         if (OIDS.GOST3410_1994_OID.equals(keyAlgOID))
             return new GOST3410ParamsWrapper(OIDS.getOID(paramsName));
	     throw new IllegalArgumentException(paramsName);
    }
}
