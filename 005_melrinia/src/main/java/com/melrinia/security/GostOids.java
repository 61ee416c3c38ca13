/*
 * Keeps fixed tables between GOST hash, signature and parameter-set names and their dotted OIDs;
 * the static block fills them once and the static lookups only read them. getSignatureOid turns a
 * parameter-set name into the OID of the signature it belongs to, first through nameToOid and then
 * through oidToSignOid, and it handles 2012-256 names directly. getAlgorithmParams then uses that
 * signature OID to choose which parameter class to build from the set's OID.
 */
package com.melrinia.security;

import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.GostParameterSpec;

import java.util.Hashtable;

/**
 * Mappings between all allowed ASN-style oids of "algorithm" param
 * contains in key parameters and proper ASN-style oids of signature
 * algorithms.
 */
public class GostOids {
	public final static String HASH_GOST94_NAME          = "GOST R 34.11-1994";
	public final static String HASH_GOST94_OID           = "1.2.643.2.2.9";
	public final static String HASH_GOST2012_256_NAME    = "GOST R 34.11-2012-256";
	public final static String HASH_GOST2012_256_OID     = "1.2.643.7.1.1.2.2";
	public final static String HASH_GOST2012_512_NAME    = "GOST R 34.11-2012-512";
	public final static String HASH_GOST2012_512_OID     = "1.2.643.7.1.1.2.3";

	public final static String SIGN_GOST94_NAME          = "GOST R 34.10-1994";
	public final static String SIGN_GOST94_OID           = "1.2.643.2.2.4";
	public final static String SIGN_GOST2001_NAME        = "GOST R 34.10-2001";
	public final static String SIGN_GOST2001_OID         = "1.2.643.2.2.19";

	/**
	 * Holds the same text as SIGN_GOST2001_NAME, so in nameToOid the two 2001 signature OIDs share
	 * one key.
	 */
	public final static String SIGN_GOST2001_NAME_ALT    = "GOST R 34.10-2001";
	public final static String SIGN_GOST2001_OID_ALT     = "1.2.643.2.2.3";

	public final static String SIGN_GOST2012_256_NAME        = "GOST R 34.10-2012-256";
	public final static String SIGN_GOST2012_256_OID         = "1.2.643.7.1.1.1.1";
	public final static String SIGN_GOST2012_256_WITH_HASH_NAME = "GOST R 34.10-2012-256/GOST R 34.11-2012-256";
	public final static String SIGN_GOST2012_256_WITH_HASH_OID  = "1.2.643.7.1.1.3.2";
	public final static String SIGN_GOST2012_512_NAME        = "GOST R 34.10-2012-512";
	public final static String SIGN_GOST2012_512_OID         = "1.2.643.7.1.1.1.2";
	public final static String SIGN_GOST2012_512_WITH_HASH_NAME = "GOST R 34.10-2012-512/GOST R 34.11-2012-512";
	public final static String SIGN_GOST2012_512_WITH_HASH_OID  = "1.2.643.7.1.1.3.3";

	public final static String PARAMSET_2001_TEST_NAME       = "id-GostR3410-2001-TestParamSet";
	public final static String PARAMSET_2001_TEST_OID        = "1.2.643.2.2.35.0";
	public final static String PARAMSET_2001_A_NAME          = "id-GostR3410-2001-CryptoPro-A-ParamSet";
	public final static String PARAMSET_2001_A_OID           = "1.2.643.2.2.35.1";
	public final static String PARAMSET_2001_B_NAME          = "id-GostR3410-2001-CryptoPro-B-ParamSet";
	public final static String PARAMSET_2001_B_OID           = "1.2.643.2.2.35.2";
	public final static String PARAMSET_2001_C_NAME          = "id-GostR3410-2001-CryptoPro-C-ParamSet";
	public final static String PARAMSET_2001_C_OID           = "1.2.643.2.2.35.3";
	/**
	 * Grouped with the 2001 parameter sets: oidToSignOid maps it to SIGN_GOST2001_OID_ALT, so
	 * getAlgorithmParams builds GostCurveParams for it.
	 */
	public final static String CURVE_SECP256R1_NAME			= "secp256r1";
	public final static String CURVE_SECP256R1_OID			= "1.2.840.10045.3.1.7";

	public final static String PARAMSET_2012_512_A_NAME          = "id-tc26-gost-3410-12-512-paramSetA";
	public final static String PARAMSET_2012_512_A_OID           = "1.2.643.7.1.2.1.2.1";
	public final static String PARAMSET_2012_512_B_NAME          = "id-tc26-gost-3410-12-512-paramSetB";
	public final static String PARAMSET_2012_512_B_OID           = "1.2.643.7.1.2.1.2.2";

	/**
	 * These three names have no OID constants of their own; nameToOid maps them to the 2001 A, B
	 * and C OIDs.
	 */
	public final static String PARAMSET_2012_256_A_NAME          = "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
	public final static String PARAMSET_2012_256_B_NAME          = "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
	public final static String PARAMSET_2012_256_C_NAME          = "id-GostR3410-2012-256-CryptoPro-C-ParamSet";

	public final static String PARAMSET_94_TEST_NAME        = "id-GostR3410-94-TestParamSet";
	public final static String PARAMSET_94_TEST_OID         = "1.2.643.2.2.32.0";
	public final static String PARAMSET_94_A_NAME           = "id-GostR3410-94-CryptoPro-A-ParamSet";
	public final static String PARAMSET_94_A_OID            = "1.2.643.2.2.32.2";
	public final static String PARAMSET_94_B_NAME           = "id-GostR3410-94-CryptoPro-B-ParamSet";
	public final static String PARAMSET_94_B_OID            = "1.2.643.2.2.32.3";
	public final static String PARAMSET_94_C_NAME           = "id-GostR3410-94-CryptoPro-C-ParamSet";
	public final static String PARAMSET_94_C_OID            = "1.2.643.2.2.32.4";
	/**
	 * Same text as PARAMSET_94_C_NAME, so in nameToOid whichever put runs later decides which OID
	 * that name yields.
	 */
	public final static String PARAMSET_94_C2_NAME          = "id-GostR3410-94-CryptoPro-C-ParamSet";
	public final static String PARAMSET_94_C2_OID           = "1.2.643.2.2.32.5";

	public final static String PARAMSET_94_XCHA_NAME          = "id-GostR3410-94-CryptoPro-XchA-ParamSet";
	public final static String PARAMSET_94_XCHA_OID           = "1.2.643.2.2.33.1";
	public final static String PARAMSET_94_XCHB_NAME          = "id-GostR3410-94-CryptoPro-XchB-ParamSet";
	public final static String PARAMSET_94_XCHB_OID           = "1.2.643.2.2.33.2";
	public final static String PARAMSET_94_XCHC_NAME          = "id-GostR3410-94-CryptoPro-XchC-ParamSet";
	public final static String PARAMSET_94_XCHC_OID           = "1.2.643.2.2.33.3";

	/**
	 * The tables are raw Hashtables, which reject null keys, so passing null to a lookup throws
	 * NullPointerException instead of returning null.
	 */
	private 
	static Hashtable nameToOid = new Hashtable();
	private 
	static Hashtable oidToName = new Hashtable();
	/**
	 * Keyed by parameter-set OIDs only; hash and signature OIDs have no entry, so getSignatureOid
	 * returns null for their names.
	 */
	private 
	static Hashtable oidToSignOid = new Hashtable();

	static {
		/*
		 * Algorithm name by OID
		 */
		// hash
		oidToName.put(HASH_GOST94_OID, HASH_GOST94_NAME);
		oidToName.put(HASH_GOST2012_256_OID, HASH_GOST2012_256_NAME);
		oidToName.put(HASH_GOST2012_512_OID, HASH_GOST2012_512_NAME);
		// ASN-like signature
		oidToName.put(SIGN_GOST2001_OID, SIGN_GOST2001_NAME);
		// Both 2001 signature OIDs map back to the same name. SIGN_GOST94_OID gets no entry in
		// this table, so getNameByOid returns null for it.
		oidToName.put(SIGN_GOST2001_OID_ALT, SIGN_GOST2001_NAME);
		oidToName.put(SIGN_GOST2012_256_OID, SIGN_GOST2012_256_NAME);
		oidToName.put(SIGN_GOST2012_256_WITH_HASH_OID, SIGN_GOST2012_256_WITH_HASH_NAME);
		oidToName.put(SIGN_GOST2012_512_OID, SIGN_GOST2012_512_NAME);
		oidToName.put(SIGN_GOST2012_512_WITH_HASH_OID, SIGN_GOST2012_512_WITH_HASH_NAME);

		// paramsets
		oidToName.put(PARAMSET_94_TEST_OID,PARAMSET_94_TEST_NAME);
		oidToName.put(PARAMSET_94_A_OID,PARAMSET_94_A_NAME);
		oidToName.put(PARAMSET_94_B_OID,PARAMSET_94_B_NAME);
		oidToName.put(PARAMSET_94_C_OID,PARAMSET_94_C_NAME);
		oidToName.put(PARAMSET_94_C2_OID,PARAMSET_94_C2_NAME);

		oidToName.put(PARAMSET_94_XCHA_OID,PARAMSET_94_XCHA_NAME);
		oidToName.put(PARAMSET_94_XCHB_OID,PARAMSET_94_XCHB_NAME);
		oidToName.put(PARAMSET_94_XCHC_OID,PARAMSET_94_XCHC_NAME);

		oidToName.put(PARAMSET_2001_TEST_OID,PARAMSET_2001_TEST_NAME);
		oidToName.put(PARAMSET_2001_A_OID,PARAMSET_2001_A_NAME);
		oidToName.put(PARAMSET_2001_B_OID,PARAMSET_2001_B_NAME);
		oidToName.put(PARAMSET_2001_C_OID,PARAMSET_2001_C_NAME);
		oidToName.put(CURVE_SECP256R1_OID,CURVE_SECP256R1_NAME);

		oidToName.put(PARAMSET_2012_512_A_OID,PARAMSET_2012_512_A_NAME);
		oidToName.put(PARAMSET_2012_512_B_OID,PARAMSET_2012_512_B_NAME);


		/*
		 * OID by algorithm name
		 */

		// hashes
		nameToOid.put(HASH_GOST94_NAME, HASH_GOST94_OID);
		nameToOid.put(HASH_GOST2012_256_NAME, HASH_GOST2012_256_OID);
		nameToOid.put(HASH_GOST2012_512_NAME, HASH_GOST2012_512_OID);

		// signatures
		nameToOid.put(SIGN_GOST2001_NAME, SIGN_GOST2001_OID);
		// Uses the same key as the previous put and replaces it, so "GOST R 34.10-2001" resolves
		// to 1.2.643.2.2.3, the OID that the 2001 parameter sets map to below.
		nameToOid.put(SIGN_GOST2001_NAME, SIGN_GOST2001_OID_ALT);
		nameToOid.put(SIGN_GOST2012_256_NAME, SIGN_GOST2012_256_OID);
		nameToOid.put(SIGN_GOST2012_256_WITH_HASH_NAME, SIGN_GOST2012_256_WITH_HASH_OID);
		nameToOid.put(SIGN_GOST2012_512_NAME, SIGN_GOST2012_512_OID);
		nameToOid.put(SIGN_GOST2012_512_WITH_HASH_NAME, SIGN_GOST2012_512_WITH_HASH_OID);
		

		nameToOid.put(PARAMSET_94_TEST_NAME, PARAMSET_94_TEST_OID);
		nameToOid.put(PARAMSET_94_A_NAME,PARAMSET_94_A_OID);
		nameToOid.put(PARAMSET_94_B_NAME,PARAMSET_94_B_OID);
		nameToOid.put(PARAMSET_94_C_NAME,PARAMSET_94_C_OID);
		// Replaces the entry just made under the same name, so
		// "id-GostR3410-94-CryptoPro-C-ParamSet" resolves to 1.2.643.2.2.32.5.
		nameToOid.put(PARAMSET_94_C2_NAME,PARAMSET_94_C2_OID);

		nameToOid.put(PARAMSET_94_XCHA_NAME,PARAMSET_94_XCHA_OID);
		nameToOid.put(PARAMSET_94_XCHB_NAME,PARAMSET_94_XCHB_OID);
		nameToOid.put(PARAMSET_94_XCHC_NAME,PARAMSET_94_XCHC_OID);

		nameToOid.put(PARAMSET_2001_TEST_NAME,PARAMSET_2001_TEST_OID);
		nameToOid.put(PARAMSET_2001_A_NAME,PARAMSET_2001_A_OID);
		nameToOid.put(PARAMSET_2001_B_NAME,PARAMSET_2001_B_OID);
		nameToOid.put(PARAMSET_2001_C_NAME,PARAMSET_2001_C_OID);
		nameToOid.put(CURVE_SECP256R1_NAME,CURVE_SECP256R1_OID);
		nameToOid.put(PARAMSET_2012_512_A_NAME,PARAMSET_2012_512_A_OID);
		nameToOid.put(PARAMSET_2012_512_B_NAME,PARAMSET_2012_512_B_OID);
		
		// oidToName has no reverse entries for these names, so getNameByOid("1.2.643.2.2.35.1")
		// gives the 2001 A name, not the 2012-256 one.
		nameToOid.put(PARAMSET_2012_256_A_NAME, PARAMSET_2001_A_OID);
		nameToOid.put(PARAMSET_2012_256_B_NAME, PARAMSET_2001_B_OID);
		nameToOid.put(PARAMSET_2012_256_C_NAME, PARAMSET_2001_C_OID);
		
		/*
		 * Signature algorithm by paramset OID
		 */
		oidToSignOid.put(PARAMSET_94_TEST_OID,GostOids.SIGN_GOST94_OID);
		oidToSignOid.put(PARAMSET_94_A_OID,GostOids.SIGN_GOST94_OID);
		oidToSignOid.put(PARAMSET_94_B_OID,GostOids.SIGN_GOST94_OID);  
		oidToSignOid.put(PARAMSET_94_C_OID,GostOids.SIGN_GOST94_OID);	
		oidToSignOid.put(PARAMSET_94_C2_OID,GostOids.SIGN_GOST94_OID);

		oidToSignOid.put(PARAMSET_94_XCHA_OID,GostOids.SIGN_GOST94_OID);
		oidToSignOid.put(PARAMSET_94_XCHB_OID,GostOids.SIGN_GOST94_OID);
		oidToSignOid.put(PARAMSET_94_XCHC_OID,GostOids.SIGN_GOST94_OID);

		// Every 2001 set, the test set included, points to SIGN_GOST2001_OID_ALT rather than
		// SIGN_GOST2001_OID; getAlgorithmParams tests for exactly that value.
		oidToSignOid.put(PARAMSET_2001_TEST_OID,GostOids.SIGN_GOST2001_OID_ALT);
		oidToSignOid.put(PARAMSET_2001_A_OID,GostOids.SIGN_GOST2001_OID_ALT);
		oidToSignOid.put(PARAMSET_2001_B_OID,GostOids.SIGN_GOST2001_OID_ALT);  
		oidToSignOid.put(PARAMSET_2001_C_OID,GostOids.SIGN_GOST2001_OID_ALT);	
		oidToSignOid.put(CURVE_SECP256R1_OID,GostOids.SIGN_GOST2001_OID_ALT);
		
		oidToSignOid.put(PARAMSET_2012_512_A_OID, GostOids.SIGN_GOST2012_512_OID);
		oidToSignOid.put(PARAMSET_2012_512_B_OID, GostOids.SIGN_GOST2012_512_OID);

	}

	/**
	 * Returns null for an OID absent from oidToName.
	 */
	public static String getNameByOid(String oid) {
		return (String) oidToName.get(oid);
	}

	public static String getOidByName(String name) {
		return (String) nameToOid.get(name);
	}

	/**
	 * Resolves a parameter-set name to a signature OID; it returns null for unknown names and for
	 * names that are not parameter sets.
	 */
	public static String getSignatureOid(String name) {
		/*
		 * GOST R 34.10-2012-256 paramset names map straight to the 2012-256 signature
		 */

		if( PARAMSET_2012_256_A_NAME.equals(name) ||
				PARAMSET_2012_256_B_NAME.equals(name) ||
				PARAMSET_2012_256_C_NAME.equals(name) ) {
			// The early return is needed because nameToOid sends these names to 2001 OIDs, whose
			// oidToSignOid value is 1.2.643.2.2.3; without it a 2012-256 name would be treated as
			// a 2001 set.
			return SIGN_GOST2012_256_OID;	
		}
		
		String oid = (String) nameToOid.get(name);

		// Example: "id-GostR3410-2001-CryptoPro-B-ParamSet" gives 1.2.643.2.2.35.2 here and then
		// 1.2.643.2.2.3. A name such as "GOST R 34.11-1994" finds an OID but has no oidToSignOid
		// entry, so the get returns null.
		if(oid != null) {
			return (String) oidToSignOid.get(oid);
		}

		return null;
	}

	/**
	 * Chooses the parameter class by signature OID and passes it the set's OID from nameToOid.
	 * Example: "id-GostR3410-2012-256-CryptoPro-B-ParamSet" gives signature OID 1.2.643.7.1.1.1.1,
	 * so a GostParameterSet is built with 1.2.643.2.2.35.2.
	 */
	public static GostAlgParams getAlgorithmParams(String name) {
		String signOid = getSignatureOid(name);

		// Unknown names and names that are not parameter sets end here, with the name as the
		// message.
		if(signOid == null) {
			throw new IllegalArgumentException(name);
		}

		if(SIGN_GOST2012_512_OID.equals(signOid) || SIGN_GOST2012_256_OID.equals(signOid)) {
			return new GostParameterSet(GostOids.getOidByName(name));
		}

		if(SIGN_GOST2001_OID_ALT.equals(signOid)) {
			return new GostCurveParams(GostOids.getOidByName(name));
		}

		// Example: "id-GostR3410-94-CryptoPro-C-ParamSet" resolves to 1.2.643.2.2.32.5, and a
		// GostParameterSpec is built from that OID.
		if(SIGN_GOST94_OID.equals(signOid)) {
			return new GostParameterSpec(GostOids.getOidByName(name));
		}

		// With the current tables, every non-null signature OID matches one of the branches above,
		// so this throw is reached only if oidToSignOid gains another value.
		throw new IllegalArgumentException(name);	
	}

}
