/*
 * Supplies GOST 34.10-2001 curve parameter sets as AlgorithmParameterSpec objects by extending the
 * parameter wrapper. The five constants are built once at class load from DEFAULT_1 through
 * DEFAULT_5. Each constructor passes an OID string, a core parameter object or six raw arrays
 * straight to the wrapper.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.GOST3410ECParamsWrapper;

import java.security.spec.AlgorithmParameterSpec;

public class GOST3410ECSignatureParam extends GOST3410ECParamsWrapper implements AlgorithmParameterSpec {
    public static final GOST3410ECSignatureParam GOST_3410_2001_1 = new GOST3410ECSignatureParam(GOST3410ECParams.DEFAULT_1);
    public static final GOST3410ECSignatureParam GOST_3410_2001_2 = new GOST3410ECSignatureParam(GOST3410ECParams.DEFAULT_2);
    public static final GOST3410ECSignatureParam GOST_3410_2001_3 = new GOST3410ECSignatureParam(GOST3410ECParams.DEFAULT_3);
    public static final GOST3410ECSignatureParam GOST_3410_2001_4 = new GOST3410ECSignatureParam(GOST3410ECParams.DEFAULT_4);
    public static final GOST3410ECSignatureParam GOST_3410_2001_5 = new GOST3410ECSignatureParam(GOST3410ECParams.DEFAULT_5);

    public GOST3410ECSignatureParam(String paramSetOid) {
        super(paramSetOid);
    }

    public GOST3410ECSignatureParam(GOST3410ECParams params) {
        super(params);
    }

    public GOST3410ECSignatureParam(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
        super(p, a, b, q, px, py);
    }

    /**
     * Returns the DEFAULT_1 set, while GOST3410ECSignature builds its signer from
     * GOST_3410_2001_3.
     */
    public static GOST3410ECSignatureParam getDefault() {
        return GOST_3410_2001_1;
    }
}
