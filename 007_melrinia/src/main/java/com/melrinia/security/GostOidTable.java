/*
 * Maps GOST and secp256r1 algorithm and parameter-set names to OID strings and back, and picks the
 * signature OID and key-parameter object for a parameter-set name. Three static Hashtables are
 * filled in the static initializer: OID_TO_NAME, NAME_TO_OID, and PARAM_TO_SIGN_OID, which is
 * keyed by parameter-set OID. getSignatureOid chains name to OID to signature OID, and
 * getParamSpec builds on it. A name therefore resolves only when it is a key in NAME_TO_OID and
 * its OID is a key in PARAM_TO_SIGN_OID, apart from three names that getSignatureOid checks before
 * any lookup.
 */
package com.melrinia.security;

import com.melrinia.security.gost.Gost3410PrivateKey;
import com.melrinia.security.gost.GostKeySpec;

import java.util.Hashtable;

public class GostOidTable {
	// hash algorithm
	public static final String GOST_R_34_11_1994 				= "GOST R 34.11-1994";
	public static final String GOST_R_34_11_1994_OID 			= "1.2.643.2.2.9";
	public static final String GOST_R_34_11_2012_256 			= "GOST R 34.11-2012-256";
	public static final String GOST_R_34_11_2012_256_OID 		= "1.2.643.7.1.1.2.2";
	public static final String GOST_R_34_11_2012_512 			= "GOST R 34.11-2012-512";
	public static final String GOST_R_34_11_2012_512_OID 		= "1.2.643.7.1.1.2.3";
	// digital algorithm
	public static final String GOST_R_34_10_1994 				= "GOST R 34.10-1994";
	public static final String GOST_R_34_10_1994_OID 			= "1.2.643.2.2.4";
	public static final String GOST_R_34_10_2001	 			= "GOST R 34.10-2001";
	public static final String GOST_R_34_10_2001_OID 			= "1.2.643.2.2.19";
	/**
	 * Holds the same text as GOST_R_34_10_2001, so it is not a separate key in either table.
	 */
	public static final String GOST_R_34_10_2001_ALT 			= "GOST R 34.10-2001";
	public static final String GOST_R_34_10_2001_SIGN_OID		= "1.2.643.2.2.3";
	public static final String GOST_R_34_10_2012_256 			= "GOST R 34.10-2012-256";
	public static final String GOST_R_34_10_2012_256_OID 		= "1.2.643.7.1.1.1.1";
	public static final String GOST_R_34_10_2012_256_WITH_256 			= "GOST R 34.10-2012-256/GOST R 34.11-2012-256";
	public static final String GOST_R_34_10_2012_256_WITH_256_OID 		= "1.2.643.7.1.1.3.2";
	public static final String GOST_R_34_10_2012_512 			= "GOST R 34.10-2012-512";
	public static final String GOST_R_34_10_2012_512_OID 		= "1.2.643.7.1.1.1.2";
	public static final String GOST_R_34_10_2012_512_WITH_512 			= "GOST R 34.10-2012-512/GOST R 34.11-2012-512";
	public static final String GOST_R_34_10_2012_512_WITH_512_OID 		= "1.2.643.7.1.1.3.3";

	//
	// GOST 2001
	//
	public static final String GOST_2001_TEST_PARAMSET 				= "id-GostR3410-2001-TestParamSet";
	public static final String GOST_2001_TEST_PARAMSET_OID 			= "1.2.643.2.2.35.0";

	public static final String GOST_2001_CRYPTOPRO_A_PARAMSET 		= "id-GostR3410-2001-CryptoPro-A-ParamSet";
	public static final String GOST_2001_CRYPTOPRO_A_PARAMSET_OID 	= "1.2.643.2.2.35.1";

	public static final String GOST_2001_CRYPTOPRO_B_PARAMSET 		= "id-GostR3410-2001-CryptoPro-B-ParamSet";
	public static final String GOST_2001_CRYPTOPRO_B_PARAMSET_OID 	= "1.2.643.2.2.35.2";

	public static final String GOST_2001_CRYPTOPRO_C_PARAMSET 		= "id-GostR3410-2001-CryptoPro-C-ParamSet";
	public static final String GOST_2001_CRYPTOPRO_C_PARAMSET_OID 	= "1.2.643.2.2.35.3";

	//
	// NIST secp256r1 curve
	public static final String SECP256R1_NAME						= "secp256r1";
	public static final String SECP256R1_OID						= "1.2.840.10045.3.1.7";
	
	//
	// GOST 2012
	//
	public static final String TC26_512_PARAMSET_A 				= "id-tc26-gost-3410-12-512-paramSetA";
	public static final String TC26_512_PARAMSET_A_OID 			= "1.2.643.7.1.2.1.2.1";

	public static final String TC26_512_PARAMSET_B 				= "id-tc26-gost-3410-12-512-paramSetB";
	public static final String TC26_512_PARAMSET_B_OID 			= "1.2.643.7.1.2.1.2.2";

	/**
	 * These three 2012 names have no OID constant of their own; NAME_TO_OID points them at the
	 * 2001 CryptoPro parameter-set OIDs, and getSignatureOid checks them before any table lookup.
	 */
	public static final String GOST_2012_256_CRYPTOPRO_A_PARAMSET 	= "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
	public static final String GOST_2012_256_CRYPTOPRO_B_PARAMSET 	= "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
	public static final String GOST_2012_256_CRYPTOPRO_C_PARAMSET 	= "id-GostR3410-2012-256-CryptoPro-C-ParamSet";

	// GOST 94
	public static final String GOST_94_TEST_PARAMSET 				= "id-GostR3410-94-TestParamSet";
	public static final String GOST_94_TEST_PARAMSET_OID 			= "1.2.643.2.2.32.0";

	public static final String GOST_94_CRYPTOPRO_A_PARAMSET 		= "id-GostR3410-94-CryptoPro-A-ParamSet";
	public static final String GOST_94_CRYPTOPRO_A_PARAMSET_OID 	= "1.2.643.2.2.32.2";

	public static final String GOST_94_CRYPTOPRO_B_PARAMSET 		= "id-GostR3410-94-CryptoPro-B-ParamSet";
	public static final String GOST_94_CRYPTOPRO_B_PARAMSET_OID 	= "1.2.643.2.2.32.3";

	public static final String GOST_94_CRYPTOPRO_C_PARAMSET 		= "id-GostR3410-94-CryptoPro-C-ParamSet";
	public static final String GOST_94_CRYPTOPRO_C_PARAMSET_OID 	= "1.2.643.2.2.32.4";

	/**
	 * Same text as GOST_94_CRYPTOPRO_C_PARAMSET, so NAME_TO_OID can hold only one OID under this
	 * name, and the later put wins.
	 */
	public static final String GOST_94_CRYPTOPRO_C_PARAMSET_ALT 	= "id-GostR3410-94-CryptoPro-C-ParamSet";
	public static final String GOST_94_CRYPTOPRO_C_PARAMSET_ALT_OID 	= "1.2.643.2.2.32.5";

	public static final String GOST_94_CRYPTOPRO_XCHA_PARAMSET 		= "id-GostR3410-94-CryptoPro-XchA-ParamSet";
	public static final String GOST_94_CRYPTOPRO_XCHA_PARAMSET_OID 	= "1.2.643.2.2.33.1";

	public static final String GOST_94_CRYPTOPRO_XCHB_PARAMSET 		= "id-GostR3410-94-CryptoPro-XchB-ParamSet";
	public static final String GOST_94_CRYPTOPRO_XCHB_PARAMSET_OID 	= "1.2.643.2.2.33.2";

	public static final String GOST_94_CRYPTOPRO_XCHC_PARAMSET 		= "id-GostR3410-94-CryptoPro-XchC-ParamSet";
	public static final String GOST_94_CRYPTOPRO_XCHC_PARAMSET_OID 	= "1.2.643.2.2.33.3";

	/**
	 * Raw Hashtables with String keys and values; readers cast on get, and Hashtable.get throws
	 * NullPointerException for a null key.
	 */
	static final Hashtable NAME_TO_OID = new Hashtable();
	static final Hashtable OID_TO_NAME = new Hashtable();
	/**
	 * Keyed by parameter-set OID, valued by the signature algorithm OID for keys on that parameter
	 * set.
	 */
	static final Hashtable PARAM_TO_SIGN_OID = new Hashtable();

	static {

		OID_TO_NAME.put(GOST_R_34_11_1994_OID, GOST_R_34_11_1994);
		OID_TO_NAME.put(GOST_R_34_11_2012_256_OID, GOST_R_34_11_2012_256);
		OID_TO_NAME.put(GOST_R_34_11_2012_512_OID, GOST_R_34_11_2012_512);
		OID_TO_NAME.put(GOST_R_34_10_2001_OID, GOST_R_34_10_2001);
		// Both 2001 OIDs reverse-map to one name, so getOidName cannot tell them apart.
		OID_TO_NAME.put(GOST_R_34_10_2001_SIGN_OID, GOST_R_34_10_2001);
		OID_TO_NAME.put(GOST_R_34_10_2012_256_OID, GOST_R_34_10_2012_256);
		OID_TO_NAME.put(GOST_R_34_10_2012_256_WITH_256_OID, GOST_R_34_10_2012_256_WITH_256);
		OID_TO_NAME.put(GOST_R_34_10_2012_512_OID, GOST_R_34_10_2012_512);
		OID_TO_NAME.put(GOST_R_34_10_2012_512_WITH_512_OID, GOST_R_34_10_2012_512_WITH_512);
		
		OID_TO_NAME.put(GOST_94_TEST_PARAMSET_OID, GOST_94_TEST_PARAMSET);
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_A_PARAMSET_OID, GOST_94_CRYPTOPRO_A_PARAMSET);
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_B_PARAMSET_OID, GOST_94_CRYPTOPRO_B_PARAMSET);
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_C_PARAMSET_OID, GOST_94_CRYPTOPRO_C_PARAMSET);
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_C_PARAMSET_ALT_OID, GOST_94_CRYPTOPRO_C_PARAMSET_ALT);	
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_XCHA_PARAMSET_OID, GOST_94_CRYPTOPRO_XCHA_PARAMSET);
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_XCHB_PARAMSET_OID, GOST_94_CRYPTOPRO_XCHB_PARAMSET);
		OID_TO_NAME.put(GOST_94_CRYPTOPRO_XCHC_PARAMSET_OID, GOST_94_CRYPTOPRO_XCHC_PARAMSET);

		OID_TO_NAME.put(GOST_2001_TEST_PARAMSET_OID, GOST_2001_TEST_PARAMSET);
		OID_TO_NAME.put(GOST_2001_CRYPTOPRO_A_PARAMSET_OID, GOST_2001_CRYPTOPRO_A_PARAMSET);
		OID_TO_NAME.put(GOST_2001_CRYPTOPRO_B_PARAMSET_OID, GOST_2001_CRYPTOPRO_B_PARAMSET);
		OID_TO_NAME.put(GOST_2001_CRYPTOPRO_C_PARAMSET_OID, GOST_2001_CRYPTOPRO_C_PARAMSET);

		// nist secp curves
		OID_TO_NAME.put(SECP256R1_OID, SECP256R1_NAME);
		
		// gost 2012
		OID_TO_NAME.put(TC26_512_PARAMSET_A_OID, TC26_512_PARAMSET_A);
		OID_TO_NAME.put(TC26_512_PARAMSET_B_OID, TC26_512_PARAMSET_B);

		// This entry is keyed by the hash algorithm name, so getNameOid(GOST_R_34_11_1994) returns
		// its OID.
		NAME_TO_OID.put(GOST_R_34_11_1994, GOST_R_34_11_1994_OID);
		NAME_TO_OID.put(GOST_R_34_11_2012_256, GOST_R_34_11_2012_256_OID);
		NAME_TO_OID.put(GOST_R_34_11_2012_512, GOST_R_34_11_2012_512_OID);
		NAME_TO_OID.put(GOST_R_34_10_2001, GOST_R_34_10_2001_OID);
		// Same key as the previous put, so this value replaces it: getNameOid(GOST_R_34_10_2001)
		// returns GOST_R_34_10_2001_SIGN_OID, not GOST_R_34_10_2001_OID.
		NAME_TO_OID.put(GOST_R_34_10_2001, GOST_R_34_10_2001_SIGN_OID);
		NAME_TO_OID.put(GOST_R_34_10_2012_256, GOST_R_34_10_2012_256_OID);
		NAME_TO_OID.put(GOST_R_34_10_2012_256_WITH_256, GOST_R_34_10_2012_256_WITH_256_OID);
		NAME_TO_OID.put(GOST_R_34_10_2012_512, GOST_R_34_10_2012_512_OID);
		NAME_TO_OID.put(GOST_R_34_10_2012_512_WITH_512, GOST_R_34_10_2012_512_WITH_512_OID);
		// GOST 94 test paramset, keyed by its own name.
		NAME_TO_OID.put(GOST_94_TEST_PARAMSET, GOST_94_TEST_PARAMSET_OID);
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_A_PARAMSET, GOST_94_CRYPTOPRO_A_PARAMSET_OID);
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_B_PARAMSET, GOST_94_CRYPTOPRO_B_PARAMSET_OID);
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_C_PARAMSET, GOST_94_CRYPTOPRO_C_PARAMSET_OID);
		// The ALT name equals the C name, so this replaces the previous put and the name resolves
		// to GOST_94_CRYPTOPRO_C_PARAMSET_ALT_OID; the other C OID still resolves to the name
		// through getOidName.
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_C_PARAMSET_ALT, GOST_94_CRYPTOPRO_C_PARAMSET_ALT_OID);
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_XCHA_PARAMSET, GOST_94_CRYPTOPRO_XCHA_PARAMSET_OID);
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_XCHB_PARAMSET, GOST_94_CRYPTOPRO_XCHB_PARAMSET_OID);
		NAME_TO_OID.put(GOST_94_CRYPTOPRO_XCHC_PARAMSET, GOST_94_CRYPTOPRO_XCHC_PARAMSET_OID);

		// 2001
		NAME_TO_OID.put(GOST_2001_TEST_PARAMSET, GOST_2001_TEST_PARAMSET_OID);
		NAME_TO_OID.put(GOST_2001_CRYPTOPRO_A_PARAMSET, GOST_2001_CRYPTOPRO_A_PARAMSET_OID);
		NAME_TO_OID.put(GOST_2001_CRYPTOPRO_B_PARAMSET, GOST_2001_CRYPTOPRO_B_PARAMSET_OID);
		NAME_TO_OID.put(GOST_2001_CRYPTOPRO_C_PARAMSET, GOST_2001_CRYPTOPRO_C_PARAMSET_OID);
		// nist secp curves
		NAME_TO_OID.put(SECP256R1_NAME, SECP256R1_OID);

		// gost 2012
		NAME_TO_OID.put(TC26_512_PARAMSET_A, TC26_512_PARAMSET_A_OID);
		NAME_TO_OID.put(TC26_512_PARAMSET_B, TC26_512_PARAMSET_B_OID);
		
		// align 2012 to 2001 paramset oid
		NAME_TO_OID.put(GOST_2012_256_CRYPTOPRO_A_PARAMSET, GOST_2001_CRYPTOPRO_A_PARAMSET_OID);
		// getParamSpec therefore builds a GostKeySpec from a 2001 parameter-set OID for these
		// names; for example, the B name gives GOST_2001_CRYPTOPRO_B_PARAMSET_OID.
		NAME_TO_OID.put(GOST_2012_256_CRYPTOPRO_B_PARAMSET, GOST_2001_CRYPTOPRO_B_PARAMSET_OID);
		NAME_TO_OID.put(GOST_2012_256_CRYPTOPRO_C_PARAMSET, GOST_2001_CRYPTOPRO_C_PARAMSET_OID);

		// param to sign oid
		PARAM_TO_SIGN_OID.put(GOST_94_TEST_PARAMSET_OID, 			GOST_R_34_10_1994_OID);
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_A_PARAMSET_OID, 	GOST_R_34_10_1994_OID);
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_B_PARAMSET_OID, 	GOST_R_34_10_1994_OID);
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_C_PARAMSET_OID, 	GOST_R_34_10_1994_OID);
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_C_PARAMSET_ALT_OID, GOST_R_34_10_1994_OID);
		
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_XCHA_PARAMSET_OID, GOST_R_34_10_1994_OID);
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_XCHB_PARAMSET_OID, GOST_R_34_10_1994_OID);
		PARAM_TO_SIGN_OID.put(GOST_94_CRYPTOPRO_XCHC_PARAMSET_OID, GOST_R_34_10_1994_OID);

		PARAM_TO_SIGN_OID.put(GOST_2001_TEST_PARAMSET_OID, 			GOST_R_34_10_2001_SIGN_OID);
		PARAM_TO_SIGN_OID.put(GOST_2001_CRYPTOPRO_A_PARAMSET_OID, 	GOST_R_34_10_2001_SIGN_OID);
		PARAM_TO_SIGN_OID.put(GOST_2001_CRYPTOPRO_B_PARAMSET_OID, 	GOST_R_34_10_2001_SIGN_OID);
		PARAM_TO_SIGN_OID.put(GOST_2001_CRYPTOPRO_C_PARAMSET_OID, 	GOST_R_34_10_2001_SIGN_OID);

		// secp256r1 shares the 2001 signature OID, so getParamSpec takes the same branch for it as
		// for a GOST 2001 set and returns a Gost3410PrivateKey.
		PARAM_TO_SIGN_OID.put(SECP256R1_OID, 						GOST_R_34_10_2001_SIGN_OID);
		
		// Only the two 512-bit TC26 sets are listed; both lead getParamSpec into its GostKeySpec
		// branch.
		PARAM_TO_SIGN_OID.put(TC26_512_PARAMSET_A_OID, 			GOST_R_34_10_2012_512_OID);
		PARAM_TO_SIGN_OID.put(TC26_512_PARAMSET_B_OID, 			GOST_R_34_10_2012_512_OID);
	}

	/**
	 * Returns null for an OID that is not a key in OID_TO_NAME, for example GOST_R_34_10_1994_OID.
	 * A null OID throws NullPointerException from Hashtable.get.
	 */
	public static String getOidName(String oid) {

		return (String) OID_TO_NAME.get(oid);
	}

	/**
	 * Returns null for an unknown name. Where two puts shared a name, the later value is returned.
	 */
	public static String getNameOid(String name) {
		return (String) NAME_TO_OID.get(name);
	}
	
	/**
	 * Resolves in two hops: name to parameter-set OID through NAME_TO_OID, then to a signature OID
	 * through PARAM_TO_SIGN_OID. Example: GOST_2001_CRYPTOPRO_B_PARAMSET gives
	 * GOST_2001_CRYPTOPRO_B_PARAMSET_OID and then GOST_R_34_10_2001_SIGN_OID. An algorithm name
	 * such as GOST_R_34_11_1994 passes the first hop but is not a key in PARAM_TO_SIGN_OID, so the
	 * result is null. A null name fails the equals checks and then throws at the Hashtable lookup.
	 */
	public static String getSignatureOid(String name) {
		// Checked first because NAME_TO_OID maps these names to 2001 parameter-set OIDs. Those
		// OIDs would otherwise yield GOST_R_34_10_2001_SIGN_OID instead of the 2012-256 OID.
		if (GOST_2012_256_CRYPTOPRO_A_PARAMSET.equals(name)
				|| GOST_2012_256_CRYPTOPRO_B_PARAMSET.equals(name)
				|| GOST_2012_256_CRYPTOPRO_C_PARAMSET.equals(name)) {
			
			return GOST_R_34_10_2012_256_OID;
		}
		// general oid
		
		String oid = (String) NAME_TO_OID.get(name);
		if (oid != null) {
			// get special oid
			return (String) PARAM_TO_SIGN_OID.get(oid);
		} 
		
		return null;
	}
	
	/**
	 * Chooses the parameter object from the signature OID. GOST_R_34_10_2001_SIGN_OID, which
	 * secp256r1 also reaches, gives a Gost3410PrivateKey; the 2012 256- and 512-bit OIDs give a
	 * GostKeySpec. Both are built from the name's parameter-set OID. Unknown names and the GOST 94
	 * sets, whose signature OID is GOST_R_34_10_1994_OID, throw IllegalArgumentException with the
	 * name as message.
	 */
	public static AlgParamSpec getParamSpec(String paramName) {
		String signOid = GostOidTable.getSignatureOid(paramName);
		
		// bad signoid
		if (signOid == null)
			throw new IllegalArgumentException(paramName);
		
		// case of 2001 gost type
		if (GOST_R_34_10_2001_SIGN_OID.equals(signOid))
			return new Gost3410PrivateKey(GostOidTable.getNameOid(paramName));
		
		if (GOST_R_34_10_2012_512_OID.equals(signOid) 
				|| GOST_R_34_10_2012_256_OID.equals(signOid)) {
			// For the 2012-256 CryptoPro names this argument is a 2001 parameter-set OID; for
			// example, the A name gives GOST_2001_CRYPTOPRO_A_PARAMSET_OID.
			return new GostKeySpec(GostOidTable.getNameOid(paramName));
		} 

		// not detected
		throw new IllegalArgumentException(paramName);
		
	}
	
}
