/*
 * Wraps a GOST R 34.10-94 parameter set so it can be passed wherever an AlgorithmParameterSpec is
 * expected, built either from a core parameter object or from raw p, q and a byte arrays.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.GOST3410ParamsWrapper;

import java.security.spec.AlgorithmParameterSpec;

/** Server version of system parameters
 * @see com.melrinia.security.GOST3410ParamsWrapper
 */
public class GOSTSignatureParam extends GOST3410ParamsWrapper
    implements AlgorithmParameterSpec {
	
	public static final GOSTSignatureParam GOST_3410_1 = 
		new GOSTSignatureParam(GOST3410Params.DEFAULT_1);
	public static final GOSTSignatureParam GOST_3410_3 = 
		new GOSTSignatureParam(GOST3410Params.DEFAULT_2);
	
    public GOSTSignatureParam(GOST3410Params params) {
        super(params);
    }

    public GOSTSignatureParam(byte[] p, byte[] q, byte[] a) {
        super(p, q, a);
    }

    /**
     * Returns the shared GOST_3410_3 instance, which is built from DEFAULT_2, not GOST_3410_1.
     */
    public static GOSTSignatureParam getDefault() {
        return GOST_3410_3;
    }
}
