/*
 * Supplies GOST 34.10-2012 curve parameter sets as AlgorithmParameterSpec objects, with one shared
 * constant built from DEFAULT_2 and returned by getDefault.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.GOST3410ECParamsWrapper2012;

import java.security.spec.AlgorithmParameterSpec;

public class GOST3410ECSignatureParam2012 extends GOST3410ECParamsWrapper2012 implements AlgorithmParameterSpec {
    /**
     * The field is not final, so assigning it changes both getDefault and the set that later
     * GOST3410ECSignature2012 instances sign with.
     */
    public static GOST3410ECSignatureParam2012 TK_26_512_A = new GOST3410ECSignatureParam2012(GOST3410ECParams2012.DEFAULT_2);

    public GOST3410ECSignatureParam2012(String paramSetOid) {
        super(paramSetOid);
    }

    public GOST3410ECSignatureParam2012(GOST3410ECParams2012 params) {
        super(params);
    }

    public GOST3410ECSignatureParam2012(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
        super(p, a, b, q, px, py);
    }

    public static GOST3410ECSignatureParam2012 getDefault() {
        return TK_26_512_A;
    }
}
