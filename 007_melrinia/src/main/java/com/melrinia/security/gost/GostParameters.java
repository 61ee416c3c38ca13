/*
 * Extends SignatureKey with a way to expose its algorithm parameters as a GOST R 34.10-2012
 * parameter spec. Both constructors only pass their arguments on, and getParamSpec builds a new
 * wrapper around getAlgorithm on each call.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SignatureKey;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.KeyData;
import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper2012;

public class GostParameters extends SignatureKey
{
    public GostParameters(KeyData keyData)
    {
        super(keyData);
    }

    public GostParameters(GOST3410ECParams2012 domainSource, byte[] encodedParams)
    {
        super(domainSource, encodedParams);
    }

    public AlgParamSpec getParamSpec()
    {
        return new GOST3410ECParamsWrapper2012(super.getAlgorithm());
    }
}
