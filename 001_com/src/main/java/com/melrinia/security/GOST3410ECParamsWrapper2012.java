/*
 * Wraps a GOST 34.10-2012 elliptic-curve parameter set and matches it against a fixed table of
 * five known sets keyed by OID. The constructor finds the table entry equal to the wrapped
 * parameters, then derives the key algorithm OID and a display name from that OID. Parameters with
 * no match leave oid, name and algorithmOid null. The curve getters and getNBits read straight
 * from the wrapped parameters.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.provider.GostParameterSet;

import java.util.Enumeration;
import java.util.Hashtable;

public class GOST3410ECParamsWrapper2012 extends GostParameterSet implements AlgParamSpec {

	private String name;
	private String oid;
	private String algorithmOid;
	
	public GOST3410ECParamsWrapper2012(String oid) {
		// An unknown OID passes null on, giving a wrapper with no parameters, OID or name. A null
		// OID makes Hashtable.get throw NullPointerException.
		this((GOST3410ECParams2012) allParams.get(oid));
	}

	public GOST3410ECParamsWrapper2012(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
		this(GOST3410ECParams2012.getParams(p, a, b, q, px, py));
	}

	public GOST3410ECParamsWrapper2012(GOST3410ECParams2012 params) {
		super(params);
		this.params = params;
		if (params != null)
			oid = findOid(params);
		
		if (oid != null) {
			// The three CryptoPro sets in curveParams map to the 256-bit key OID. Any other match,
			// which can only be one of the two signParams entries, maps to the 512-bit key OID.
			algorithmOid = curveParams.containsKey(oid) 
				? OIDS.GOST3410_2012_256_KEY_OID 
				: OIDS.GOST3410_2012_512_KEY_OID;
			// The CryptoPro sets are found through their 2001 OIDs but get the 2012 names. Every
			// other OID uses the general name lookup.
			switch (oid) {
				case OIDS.GOST3410_2001_CRYPTOPRO_A_OID:
					name = OIDS.GOST3410_2012_CRYPTOPRO_A;
					break;
				case OIDS.GOST3410_2001_CRYPTOPRO_B_OID:
					name = OIDS.GOST3410_2012_CRYPTOPRO_B;
					break;
				case OIDS.GOST3410_2001_CRYPTOPRO_C_OID:
					name = OIDS.GOST3410_2012_CRYPTOPRO_C;
					break;
				default:
					name = OIDS.getName(oid);
			}
		}
	}

	public GOST3410ECParams2012 getParams() {
		return params;
	}

	public String getOID() {
		return oid;
	}

	public byte[] getP() {
		return params.getP();
	}

	public byte[] getA() {
		return params.getA();
	}

	public byte[] getB() {
		return params.getB();
	}

	public byte[] getQ() {
		return params.getQ();
	}

	public byte[] getPx() {
		return params.getPx();
	}

	public byte[] getPy() {
		return params.getPy();
	}

	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (!(obj instanceof GOST3410ECParamsWrapper2012))
			return false;

		return this.params.equals(((GOST3410ECParamsWrapper2012) obj).params);
	}

	public boolean isLegacy() {
		return false;
	}
	
	public String getAlgorithmOID() {
		return algorithmOid;
	}

	private GOST3410ECParams2012 params;
	private static final Hashtable allParams = new Hashtable();
	private static final Hashtable curveParams = new Hashtable();
	private static final Hashtable signParams = new Hashtable();
	static {
		curveParams.put(OIDS.GOST3410_2001_CRYPTOPRO_A_OID, 		GOST3410ECParams2012.DEFAULT_5);
		curveParams.put(OIDS.GOST3410_2001_CRYPTOPRO_B_OID, 		GOST3410ECParams2012.DEFAULT_6);
		curveParams.put(OIDS.GOST3410_2001_CRYPTOPRO_C_OID, 		GOST3410ECParams2012.DEFAULT_7);
		signParams.put(OIDS.GOST3410_2012_TC26_A_OID, 		GOST3410ECParams2012.DEFAULT_2);
		signParams.put(OIDS.GOST3410_2012_TC26_B_OID, 		GOST3410ECParams2012.DEFAULT_3);
		allParams.putAll(curveParams);
		allParams.putAll(signParams);
	}

	/**
	 * Returns the first equal entry in Hashtable enumeration order, which is unspecified, so the
	 * result is fixed only while no two entries hold equal parameters.
	 */
	private static String findOid(GOST3410ECParams2012 params) {
		for (Enumeration e = allParams.keys(); e.hasMoreElements();) {
			String       oid   = (String) e.nextElement();
			GOST3410ECParams2012 typeP = (GOST3410ECParams2012) allParams.get(oid);
			if (typeP.equals(params))
				return oid;
		}
		return null;
	}

	public static GOST3410ECParams2012 getParams(String oid) {
		return (GOST3410ECParams2012) allParams.get(oid);
	}

	/**
	 * Byte length times eight: a 64-byte set gives 512, and a wrapper without parameters gives 0.
	 */
	public int getNBits() {
		if (params != null)
			return params.getNbyte() << 3;
		return 0;
	}
	
	public String getName() {
		return name;
	}
}
