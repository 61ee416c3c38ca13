/*
 * Wraps a GOST3410ECParams set as an AlgParamSpec and ties it to an OID and a name when the set
 * equals one of the five predefined sets in paramsByOid. Construction from parameters searches the
 * table for an equal set; construction from an OID looks the set up directly, so an unknown OID
 * yields null parameters with a null OID and name.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.provider.GostCurveParams;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * GOST3410 algorithm params wrapper.
 */
public class GOST3410ECParamsWrapper extends GostCurveParams implements AlgParamSpec {

	private GOST3410ECParams ecParams;
	private String oid;
	private String oidName;

	/**
	 * Maps OID strings to predefined parameter sets; filled once in the static block and only read
	 * afterwards.
	 */
	private static final Hashtable paramsByOid;

	static {
		paramsByOid = new Hashtable();
		paramsByOid.put(OIDS.GOST3410_2001_TEST_OID, GOST3410ECParams.DEFAULT_1);
		paramsByOid.put(OIDS.GOST3410_2001_CRYPTOPRO_A_OID, GOST3410ECParams.DEFAULT_2);
		paramsByOid.put(OIDS.GOST3410_2001_CRYPTOPRO_B_OID, GOST3410ECParams.DEFAULT_3);
		paramsByOid.put(OIDS.GOST3410_2001_CRYPTOPRO_C_OID, GOST3410ECParams.DEFAULT_4);
		paramsByOid.put(OIDS.SECP256R1_OID, GOST3410ECParams.DEFAULT_5);
	}

	public GOST3410ECParamsWrapper(GOST3410ECParams params) {
		super(params);
		ecParams = params;

		// With null parameters, oid and oidName stay null and getNBits returns 0.
		if( params != null ) {
			oid = findOid(params);
			oidName = OIDS.getName(oid);
		}
	}

	public GOST3410ECParamsWrapper(String oid) {
		this((GOST3410ECParams) paramsByOid.get(oid));
	}

	public GOST3410ECParamsWrapper(byte[] p, byte[] a, byte[] b, byte[] q,
			byte[] px, byte[] py) {
		this(GOST3410ECParams.getParams(p, a, b, q, px, py));
	}

	public GOST3410ECParams getParams() {
		return ecParams;
	}

	@Override
	public String getOID() {
		return oid;
	}

	public byte[] getP() {
		return ecParams.getP();
	}

	public byte[] getA() {
		return ecParams.getA();
	}

	public byte[] getB() {
		return ecParams.getB();
	}

	public byte[] getQ() {
		return ecParams.getQ();
	}

	public byte[] getPx() {
		return ecParams.getPx();
	}

	public byte[] getPy() {
		return ecParams.getPy();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// Equality looks only at the wrapped parameters, so a wrapper built from an OID equals one
		// built from the matching set.
		if (!(obj instanceof GOST3410ECParamsWrapper))
			return false;

		GOST3410ECParamsWrapper test = (GOST3410ECParamsWrapper) obj;
		return ecParams.equals(test.ecParams);
	}

	@Override
	public boolean isLegacy() {		
		return false;
	}

	@Override
	public String getAlgorithmOID() {
		return OIDS.GOST3410_2001_KEY_OID;
	}

	/**
	 * Linear scan with equals; returns the first matching OID in enumeration order, or null for a
	 * set that matches none, such as one built from raw curve arrays.
	 */
	private static String findOid(GOST3410ECParams params) {
		for (Enumeration e = paramsByOid.keys(); e.hasMoreElements();) {
			String oid = (String) e.nextElement();
			if (((GOST3410ECParams) paramsByOid.get(oid)).equals(params))
				return oid;
		}
		return null;
	}

	@Override
	public int getNBits() {
		// The size comes from the static GOST3410ECParams.getNbyte, shifted left by 3 to turn
		// bytes into bits, so 32 bytes give 256.
		if (ecParams != null)
			return GOST3410ECParams.getNbyte() << 3;
		return 0;
	}
	
	@Override
	public String getName() {
		return oidName;
	}
}
