package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.GostOids;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wraps a GOST3410Params and derives its registered OID, JCE name and key size from the oidToParams
 * table.
 */
public class GostParameterSpec implements GostAlgParams {
    private static final byte[] curveBytesP = new byte[]{
        (byte)0xD5, (byte)0x00, (byte)0x11, (byte)0x68, (byte)0xF2, (byte)0x7F, (byte)0x1E, (byte)0x4B,
        (byte)0xB7, (byte)0xB6, (byte)0x37, (byte)0x06, (byte)0xB0, (byte)0x65, (byte)0x10, (byte)0x59,
        (byte)0xB6, (byte)0x4C, (byte)0x35, (byte)0x04, (byte)0xE1, (byte)0x2B, (byte)0x35, (byte)0xC7,
        (byte)0xF6, (byte)0xC2, (byte)0x59, (byte)0x62, (byte)0xDA, (byte)0xD1, (byte)0x4C, (byte)0xA3,

        (byte)0x76, (byte)0x17, (byte)0xEB, (byte)0xB4, (byte)0xA7, (byte)0x0F, (byte)0x8B, (byte)0xD6,
        (byte)0xD0, (byte)0x6C, (byte)0x5A, (byte)0x02, (byte)0x86, (byte)0xE8, (byte)0xBA, (byte)0x85,
        (byte)0x69, (byte)0x51, (byte)0x6B, (byte)0x36, (byte)0x7D, (byte)0xE0, (byte)0x35, (byte)0xBF,
        (byte)0x5F, (byte)0x80, (byte)0xE7, (byte)0x64, (byte)0x21, (byte)0xCD, (byte)0xEC, (byte)0x2D,

        (byte)0xDC, (byte)0xD0, (byte)0x96, (byte)0x7D, (byte)0xA4, (byte)0x78, (byte)0x44, (byte)0x2C,
        (byte)0x32, (byte)0x53, (byte)0xA6, (byte)0x57, (byte)0xA8, (byte)0x32, (byte)0x14, (byte)0x82,
        (byte)0x14, (byte)0x92, (byte)0xCD, (byte)0xCC, (byte)0x47, (byte)0xF6, (byte)0x51, (byte)0x3A,
        (byte)0xAC, (byte)0x58, (byte)0xE6, (byte)0xE3, (byte)0x7A, (byte)0x4B, (byte)0xD0, (byte)0x0A,

        (byte)0x4C, (byte)0xD2, (byte)0x87, (byte)0xA9, (byte)0x38, (byte)0xA7, (byte)0xE2, (byte)0x7D,
        (byte)0x67, (byte)0x97, (byte)0xED, (byte)0xFB, (byte)0x5D, (byte)0x6F, (byte)0xAC, (byte)0x1A,
        (byte)0xE6, (byte)0xF4, (byte)0xF3, (byte)0x99, (byte)0x9A, (byte)0x9B, (byte)0x8B, (byte)0xE0,
        (byte)0x09, (byte)0xAC, (byte)0x7C, (byte)0x57, (byte)0x6A, (byte)0x11, (byte)0x55, (byte)0x3D,
    };
    private static final byte[] curveBytesQ = new byte[]{
        (byte)0x84, (byte)0x39, (byte)0x41, (byte)0x5D, (byte)0xED, (byte)0xC0, (byte)0x3F, (byte)0x28,
        (byte)0x81, (byte)0x3F, (byte)0x2A, (byte)0x0B, (byte)0xEC, (byte)0x76, (byte)0x11, (byte)0x22,
        (byte)0x13, (byte)0xD9, (byte)0x1C, (byte)0xC7, (byte)0x1D, (byte)0x55, (byte)0x28, (byte)0xED,
        (byte)0x06, (byte)0x92, (byte)0x2D, (byte)0xB6, (byte)0x42, (byte)0xF8, (byte)0x44, (byte)0xC5,
    };
    private static final byte[] curveBytesA = new byte[]{
        (byte)0x6F, (byte)0xC0, (byte)0x16, (byte)0xE9, (byte)0x8B, (byte)0x60, (byte)0x3D, (byte)0x6C,
        (byte)0xC9, (byte)0x89, (byte)0x60, (byte)0x3D, (byte)0xC8, (byte)0x38, (byte)0xFC, (byte)0x9B,
        (byte)0x9E, (byte)0x8D, (byte)0x04, (byte)0xFF, (byte)0xA1, (byte)0x9B, (byte)0x0E, (byte)0xFC,
        (byte)0xAE, (byte)0xD3, (byte)0x4E, (byte)0x10, (byte)0x3E, (byte)0xAC, (byte)0xFA, (byte)0x6F,
            
        (byte)0xB5, (byte)0x69, (byte)0xA6, (byte)0x87, (byte)0x19, (byte)0x00, (byte)0x13, (byte)0xFF,
        (byte)0x9D, (byte)0x80, (byte)0x65, (byte)0x20, (byte)0x9C, (byte)0xCF, (byte)0xED, (byte)0x7F,
        (byte)0xB2, (byte)0x87, (byte)0x34, (byte)0x64, (byte)0xF2, (byte)0x5F, (byte)0x98, (byte)0xBF,
        (byte)0xE1, (byte)0x5A, (byte)0x59, (byte)0x95, (byte)0x38, (byte)0xE4, (byte)0xC9, (byte)0xE1,
            
        (byte)0x75, (byte)0x3C, (byte)0xCA, (byte)0x01, (byte)0xCA, (byte)0x97, (byte)0x3D, (byte)0x4A,
        (byte)0xE8, (byte)0x98, (byte)0x77, (byte)0x81, (byte)0xF7, (byte)0x7F, (byte)0xA0, (byte)0xAC,
        (byte)0x2C, (byte)0x8C, (byte)0x40, (byte)0x07, (byte)0x9B, (byte)0x40, (byte)0xED, (byte)0x1F,
        (byte)0x8B, (byte)0x57, (byte)0x78, (byte)0x81, (byte)0xD0, (byte)0xD2, (byte)0x40, (byte)0x07,
            
        (byte)0x60, (byte)0xD6, (byte)0x65, (byte)0xE0, (byte)0x63, (byte)0x9F, (byte)0x53, (byte)0xF1,
        (byte)0x7D, (byte)0x80, (byte)0x5A, (byte)0x3F, (byte)0xC7, (byte)0xBA, (byte)0xDB, (byte)0xBA,
        (byte)0x99, (byte)0x90, (byte)0xED, (byte)0xEB, (byte)0x25, (byte)0x95, (byte)0xB0, (byte)0x5D,
        (byte)0x1D, (byte)0xBD, (byte)0x98, (byte)0xD7, (byte)0x88, (byte)0xED, (byte)0x39, (byte)0xCB,
    };
    private static GostParameterSpec defaultInstance;

    private GOST3410Params params;

    private boolean defaultFlag = false;
    /**
     * Maps parameter-set OID strings to GOST3410Params values; filled once in the static block and
     * never changed afterwards.
     */
    private static final Hashtable oidToParams = new Hashtable();
	private String oid;

    private String jceName;
    private int keySize;

    static {
        oidToParams.put("1.2.643.2.2.32.0", GOST3410Params.DEFAULT_1);
        oidToParams.put("1.2.643.2.2.32.2", GOST3410Params.DEFAULT_3);
        oidToParams.put("1.2.643.2.2.32.3", GOST3410Params.DEFAULT_4);
        oidToParams.put("1.2.643.2.2.32.4", GOST3410Params.DEFAULT_5);
        oidToParams.put("1.2.643.2.2.32.5", GOST3410Params.DEFAULT_6);
        oidToParams.put("1.2.643.2.2.33.1", GOST3410Params.DEFAULT_7);
        oidToParams.put("1.2.643.2.2.33.2", GOST3410Params.DEFAULT_8);
        oidToParams.put("1.2.643.2.2.33.3", GOST3410Params.DEFAULT_9);
    }
    public GostParameterSpec(GOST3410Params params){
        if (params == null){
            throw new IllegalArgumentException("null");
        }
        initFromParams(params);
    }
    /**
     * If the parameters match no registered set, oid and jceName become empty strings and keySize
     * defaults to 1024.
     */
    private void initFromParams(GOST3410Params params) {
		this.params = params;
		String foundOid = null;
		// Hashtable key order is unspecified, so if two OIDs mapped to equal parameters, which one
		// is found could vary.
		Enumeration oids = oidToParams.keys();
		// reverse lookup of the OID registered for these parameters
		while (oids.hasMoreElements()) {
			String candidateOid = (String) oids.nextElement();
			GOST3410Params paramSet = (GOST3410Params) oidToParams.get(candidateOid);
			if (paramSet.equals(params)) {
				foundOid = candidateOid;
				break;
			}
		}
		oid = foundOid;
		if (oid != null) {
			jceName = GostOids.getNameByOid(oid);
			// the test parameter set uses a 512-bit modulus
			keySize = oid.equals("1.2.643.2.2.32.0") ? 512 : 1024;
		} else {
			oid = "";
			jceName = "";
			keySize = 1024;
		}
	}
	/**
	 * Accepts only OIDs present in oidToParams; any other string, including null lookup results,
	 * raises IllegalArgumentException.
	 */
	public GostParameterSpec(String oid) {
		GOST3410Params params = (GOST3410Params) oidToParams.get(oid);
		if (params == null) {
			throw new IllegalArgumentException("unknown OID: " + oid);
		}
		initFromParams(params);
	}
    public GostParameterSpec(byte[] P, byte[] Q, byte[] A){
        this(GOST3410Params.getParams(P, Q, A));
    }
    public GOST3410Params getParams(){
        return params;
    }
    public byte[] getCurveP(){
        return params.getP();
    }
    public byte[] getCurveA(){
        return params.getA();
    }
    public byte[] getCurveQ(){
        return params.getQ();
    }
    /**
     * Equality rests on the wrapped parameters alone, so specs built from an OID and from matching
     * raw bytes compare equal.
     */
    @Override
    public boolean equals(Object other){
        if (this == other){
            return true;
        }
        if (!(other instanceof GostParameterSpec)){
            return false;
        }
        return params.equals(((GostParameterSpec)other).params);
    }
	@Override
	public String getCurveName() {
		return oid;
	}
	/**
	 * Always returns the same algorithm OID regardless of parameter set; the per-set OID is
	 * exposed by getCurveName.
	 */
	@Override
	public String getOid() {
		return "1.2.643.2.2.4";
	}
	@Override
	public int getKeySize() {
		return keySize;
	}
    /**
     * Built lazily without synchronization, so concurrent first calls may each create an instance.
     */
    public static GostParameterSpec getDefault(){
        if (defaultInstance == null){
            defaultInstance = new GostParameterSpec(curveBytesP, curveBytesQ, curveBytesA);
            // Only the instance built here reports isTestSet true, even if another spec holds
            // equal parameters.
            defaultInstance.defaultFlag = true;
        }
        return defaultInstance;
    }

    @Override
    public boolean isTestSet() {
        return defaultFlag;
    }

    @Override
    public String getParamSetId() {
        return jceName;
    }
}
