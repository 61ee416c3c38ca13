package com.melrinia.security.provider;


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
	 * The three tables are kept in step: every OID has a name and parameters, and every name maps
	 * back to its OID.
	 */
	private static Hashtable nameToOid;
	private static Hashtable oidToParams;
	private static Hashtable oidToName;
	
	static {
		nameToOid = new Hashtable();
		oidToParams = new Hashtable();
		oidToName = new Hashtable();
		
		oidToParams.put(GOST3410_2001_TEST_OID, GOST3410ECParams.DEFAULT_1);
		oidToParams.put(GOST3410_2001_CRYPTOPRO_A_OID, GOST3410ECParams.DEFAULT_2);
		oidToParams.put(GOST3410_2001_CRYPTOPRO_B_OID, GOST3410ECParams.DEFAULT_3);
		oidToParams.put(GOST3410_2001_CRYPTOPRO_C_OID, GOST3410ECParams.DEFAULT_4);
		// secp256r1 is served through the same GOST3410ECParams lookups as the GOST curves.
		oidToParams.put(SECP256R1_OID, GOST3410ECParams.DEFAULT_5);
		
		oidToName.put(GOST3410_2001_TEST_OID, GOST3410_2001_TEST);
		oidToName.put(GOST3410_2001_CRYPTOPRO_A_OID, GOST3410_2001_CRYPTOPRO_A);
		oidToName.put(GOST3410_2001_CRYPTOPRO_B_OID, GOST3410_2001_CRYPTOPRO_B);
		oidToName.put(GOST3410_2001_CRYPTOPRO_C_OID, GOST3410_2001_CRYPTOPRO_C);
		oidToName.put(SECP256R1_OID, SECP256R1);
		
		nameToOid.put(GOST3410_2001_TEST, GOST3410_2001_TEST_OID);
		nameToOid.put(GOST3410_2001_CRYPTOPRO_A, GOST3410_2001_CRYPTOPRO_A_OID);
		nameToOid.put(GOST3410_2001_CRYPTOPRO_B, GOST3410_2001_CRYPTOPRO_B_OID);
		nameToOid.put(GOST3410_2001_CRYPTOPRO_C, GOST3410_2001_CRYPTOPRO_C_OID);
		nameToOid.put(SECP256R1, SECP256R1_OID);
	}

	/**
	 * Отождествление кривой по идентификатору алгоритма
	 * @param oid
	 * @return GOST3410ECParams Возвратится null, если нет соответствия 
	 */
	public static GOST3410ECParams getByOID(String oid){
		// Returns null for an unknown or unregistered OID.
		return (GOST3410ECParams) oidToParams.get(oid);
	}
	
	/**
	 * Отождествление кривой по имени
	 * @param name
	 * @return GOST3410ECParams Возвратится null, если нет соответствия 
	 */
	public static GOST3410ECParams getByName(String name){
		String oid = (String) nameToOid.get(name);
		if (oid != null) {
			return getByOID(oid);
		}
		return null;
	}
	
	/**
	 * Получить имя для параметров кривой, отождествляемых по идентификатору алгоритма
	 * @param oid 
	 * @return имя кривой или null, если неизвестно ни одной кривой, для которой применим данный oid
	 */
	public static String getName(String oid){
		return (String) oidToName.get(oid);
	}
	
	/**
	 * Получить идентификатор алгоритма для параметров кривой, отождествляемых по имени
	 * @param name
	 * @return oid или null, если неизвестно имя кривой
	 */
	public static String getOID(String name){
		return (String) nameToOid.get(name);
	}
	
	/**
	 * Получить идентификатор алгоритма для параметров кривой
	 * @param params
	 * @return oid или null, если параметры кривой неизвестны
	 */
	public static String getOID(GOST3410ECParams params){
		String foundOid = null;
		Enumeration oids = oidToName.keys();
		while (oids.hasMoreElements()) {
			String candidateOid = (String) oids.nextElement();
			GOST3410ECParams paramSet = (GOST3410ECParams) oidToParams.get(candidateOid);
			// Compares with equals on the stored set, so a null params argument simply yields no
			// match.
			if (paramSet.equals(params)) {
				foundOid = candidateOid;
				break;
			}
		}
		return foundOid;
	}	

	/**
	 * Получить перечисление имен кривых
	 * @return перечисление имен кривых
	 */
	public static Enumeration getNames(){
		return nameToOid.keys();
	}

}
