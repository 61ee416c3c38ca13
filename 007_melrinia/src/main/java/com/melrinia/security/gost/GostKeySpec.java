package com.melrinia.security.gost;

import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.core.GOST3410ECParams2012;

/**
 * GOST R 34.10-2012 parameter set, built from its OID or from raw components (P, A, B, Q, Px, Py).
 */
public class GostKeySpec extends GOST3410ECParamsWrapper2012 {

    public GostKeySpec(String oid) {
        super(oid);
    }

    public GostKeySpec(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
        super(p, a, b, q, px, py);
    }

    public GOST3410ECParams2012 getParamSet() {
        return getParams();
    }
}
