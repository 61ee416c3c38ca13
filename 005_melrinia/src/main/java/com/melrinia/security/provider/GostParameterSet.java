/*
 * Wraps one GOST R 34.10-2012 elliptic curve parameter object. From static OID tables filled at
 * class load, it resolves the curve OID, a parameter set name and an algorithm OID. Every
 * constructor funnels into the params constructor, which looks the params up by value in the
 * combined table. Params not found there leave all three strings null. The curve accessors simply
 * delegate to the wrapped params.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.GostOids;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Параметры кривых из стандарта 2012 года.
 */
public class GostParameterSet implements GostAlgParams {

    /**
     * Union of the two tables below, filled by the static block after them; lookups by OID and by
     * params both go through this table.
     */
    private static final Hashtable paramsByOid = new Hashtable();

    private static final Hashtable cryptoProParamsByOid = new Hashtable();

    private static final Hashtable tc26ParamsByOid = new Hashtable();

    static {
        cryptoProParamsByOid.put("1.2.643.2.2.35.1", GOST3410ECParams2012.DEFAULT_5);
        cryptoProParamsByOid.put("1.2.643.2.2.35.2", GOST3410ECParams2012.DEFAULT_6);
        cryptoProParamsByOid.put("1.2.643.2.2.35.3", GOST3410ECParams2012.DEFAULT_7);

        tc26ParamsByOid.put("1.2.643.7.1.2.1.2.1", GOST3410ECParams2012.DEFAULT_2);
        tc26ParamsByOid.put("1.2.643.7.1.2.1.2.2", GOST3410ECParams2012.DEFAULT_3);

        paramsByOid.putAll(cryptoProParamsByOid);
        paramsByOid.putAll(tc26ParamsByOid);
    }

    /**
     * Параметры эллиптической кривой.
     */
    private GOST3410ECParams2012 params;

    private String oid;
    private String paramSetName;
    private String algorithmOid;

    public GostParameterSet(GOST3410ECParams2012 params) {
        this.params = params;

        if (params != null)
            this.oid = findOidByParams(params);
        if (oid != null) {
            // Params found in the CryptoPro table map to the first algorithm OID, and all others
            // (here the tc26 entries) map to the second. For example, an OID ending in 35.2 yields
            // the first.
            this.algorithmOid = cryptoProParamsByOid.containsKey(oid) ? "1.2.643.7.1.1.1.1" : "1.2.643.7.1.1.1.2";

            switch (oid) {
                case "1.2.643.2.2.35.1":
                    this.paramSetName = "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
                    break;
                case "1.2.643.2.2.35.2":
                    this.paramSetName = "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
                    break;
                case "1.2.643.2.2.35.3":
                    this.paramSetName = "id-GostR3410-2012-256-CryptoPro-C-ParamSet";
                    break;
                default:
                    // The tc26 OIDs take their name from GostOids, while the three CryptoPro OIDs
                    // are named directly above.
                    this.paramSetName = GostOids.getNameByOid(oid);
                    break;
            }
        }
    }

    public GostParameterSet(String oid) {
        // An unknown OID yields null params, which leaves the OID, name and algorithm OID null;
        // the curve getters and equals then throw NullPointerException.
        this((GOST3410ECParams2012) paramsByOid.get(oid));
    }

    public GostParameterSet(byte[] q, byte[] a, byte[] b, byte[] x, byte[] y, byte[] m) {
        this(GOST3410ECParams2012.getParams(q, a, b, x, y, m));
    }

    public GOST3410ECParams2012 getParams() {
        return params;
    }

    @Override
    public String getCurveName() {
        return this.oid;
    }

    public byte[] getCurveA() {
        return params.getA();
    }

    public byte[] getCurveQ() {
        return params.getQ();
    }

    public byte[] getCurveP() {
        return params.getP();
    }

    public byte[] getCurveB() {
        return params.getB();
    }

    public byte[] getCurveX() {
        return params.getPx();
    }

    public byte[] getCurveY() {
        return params.getPy();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof GostParameterSet))
            return false;

        // Equality compares only the wrapped params, not the resolved OIDs or names.
        return params.equals(((GostParameterSet)obj).params);
    }

    @Override
    public boolean isTestSet() {
        return false;
    }

    @Override
    public String getOid() {
        return algorithmOid;
    }

    private static String findOidByParams(GOST3410ECParams2012 params) {
        // This is a linear scan by value equality, and the first equal entry in the Hashtable's
        // iteration order wins.
        Enumeration oids = paramsByOid.keys();
        while (oids.hasMoreElements()) {
            String oid = (String) oids.nextElement();
            GOST3410ECParams2012 p = (GOST3410ECParams2012) paramsByOid.get(oid);
            if (p.equals(params))
                return oid;
        }

        return null;
    }

    public static GOST3410ECParams2012 paramsForOid(String oid) {
        return (GOST3410ECParams2012) paramsByOid.get(oid);
    }

    @Override
    public int getKeySize() {
        // The key size is the byte length times eight, so 32 bytes gives 256 bits; null params
        // give 0.
        return (null != params) ? params.getNbyte() << 3 : 0;
    }

    @Override
    public String getParamSetId() {
        return paramSetName;
    }
}
