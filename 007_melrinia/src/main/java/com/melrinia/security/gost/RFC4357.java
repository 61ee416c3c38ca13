/*
 * Maps between parameter-set names, OIDs and GOST3410ECParams curves using three static Hashtables
 * filled in the static initializer. A lookup by name goes name to OID to curve, while the reverse
 * lookup by curve scans the OIDs one by one. Unknown names or OIDs give null.
 */
package com.melrinia.security.gost;

import com.melrinia.security.core.GOST3410ECParams;

import java.util.Enumeration;
import java.util.Hashtable;

public class RFC4357 {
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
    /**
     * The three tables must list the same OIDs; getOID(curve) fetches the curve of each
     * OID_TO_NAME key and would throw NullPointerException for an OID missing from OID_TO_CURVE.
     */
    static final Hashtable NAME_TO_OID = new Hashtable();
    static final Hashtable OID_TO_CURVE = new Hashtable();
    static final Hashtable OID_TO_NAME = new Hashtable();

    public RFC4357() {
    }

    public static GOST3410ECParams getByOID(String oid) {
        return (GOST3410ECParams) OID_TO_CURVE.get(oid);
    }

    /**
     * Two-step lookup: "secp256r1" gives "1.2.840.10045.3.1.7", which gives DEFAULT_5; an unknown
     * name returns null without a second lookup, and a null name throws NullPointerException
     * because Hashtable rejects null keys.
     */
    public static GOST3410ECParams getByName(String name) {
        String oid = (String) NAME_TO_OID.get(name);
        return oid != null ? getByOID(oid) : null;
    }

    public static String getName(String oid) {
        return (String) OID_TO_NAME.get(oid);
    }

    public static String getOID(String name) {
        return (String) NAME_TO_OID.get(name);
    }

    /**
     * Returns the first OID whose curve equals the argument by GOST3410ECParams.equals, in
     * Hashtable enumeration order, or null when none match; with five entries this is at most five
     * comparisons.
     */
    public static String getOID(GOST3410ECParams curve) {
        Enumeration keys = OID_TO_NAME.keys();

        String oid;
        do {
            if (!keys.hasMoreElements()) {
                return null;
            }

            oid = (String) keys.nextElement();
        } while (!((GOST3410ECParams) OID_TO_CURVE.get(oid)).equals(curve));

        return oid;
    }

    /**
     * Enumerates the five registered names in no fixed order.
     */
    public static Enumeration getNames() {
        return NAME_TO_OID.keys();
    }

    static {
        // Each parameter set needs an entry in all three tables; the literals repeat the public
        // constants above.
        OID_TO_CURVE.put("1.2.643.2.2.35.0", GOST3410ECParams.DEFAULT_1);
        OID_TO_CURVE.put("1.2.643.2.2.35.1", GOST3410ECParams.DEFAULT_2);
        OID_TO_CURVE.put("1.2.643.2.2.35.2", GOST3410ECParams.DEFAULT_3);
        OID_TO_CURVE.put("1.2.643.2.2.35.3", GOST3410ECParams.DEFAULT_4);
        OID_TO_CURVE.put("1.2.840.10045.3.1.7", GOST3410ECParams.DEFAULT_5);
        OID_TO_NAME.put("1.2.643.2.2.35.0", "id-GostR3410-2001-TestParamSet");
        OID_TO_NAME.put("1.2.643.2.2.35.1", "id-GostR3410-2001-CryptoPro-A-ParamSet");
        OID_TO_NAME.put("1.2.643.2.2.35.2", "id-GostR3410-2001-CryptoPro-B-ParamSet");
        OID_TO_NAME.put("1.2.643.2.2.35.3", "id-GostR3410-2001-CryptoPro-C-ParamSet");
        OID_TO_NAME.put("1.2.840.10045.3.1.7", "secp256r1");
        NAME_TO_OID.put("id-GostR3410-2001-TestParamSet", "1.2.643.2.2.35.0");
        NAME_TO_OID.put("id-GostR3410-2001-CryptoPro-A-ParamSet", "1.2.643.2.2.35.1");
        NAME_TO_OID.put("id-GostR3410-2001-CryptoPro-B-ParamSet", "1.2.643.2.2.35.2");
        NAME_TO_OID.put("id-GostR3410-2001-CryptoPro-C-ParamSet", "1.2.643.2.2.35.3");
        NAME_TO_OID.put("secp256r1", "1.2.840.10045.3.1.7");
    }
}
