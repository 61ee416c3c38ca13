package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GostKeyBase;

/**
 * Builds a private key from its parameter set and key value, for the parameter kinds
 * CryptoFactory.getKeyGenerator takes.
 */
public class GostKeyFactory {

    public static GostKeyBase createPrivateKey(AlgParamSpec params, byte[] key) {
        if (params instanceof Gost2001ParamSet)
            return new Gost3410Parameters(((Gost2001ParamSet) params).getCurveParams(), key);
        if (params instanceof GOST3410ECParamsWrapper)
            return new GostPrivateKey(((GOST3410ECParamsWrapper) params).getParams(), key);
        if (params instanceof GOST3410ECParamsWrapper2012)
            return new GostParameters(((GOST3410ECParamsWrapper2012) params).getParams(), key);
        throw new IllegalArgumentException("unknown params: " + params.getOID());
    }
}
