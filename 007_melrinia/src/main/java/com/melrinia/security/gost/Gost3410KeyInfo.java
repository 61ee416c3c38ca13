/*
 * Wraps a GOST 2012 elliptic-curve public key, either built from a key object, from parameters
 * with an encoded key, or from parameters with separate x and y. getAlgParams returns the
 * superclass algorithm wrapped in a new GOST3410ECParamsWrapper2012 on every call.
 */
package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.EcPublicKey2;
import com.melrinia.ui.EncodedKey;

public class Gost3410KeyInfo extends EncodedKey {

    public Gost3410KeyInfo(EcPublicKey2 pubKey) {
        super(pubKey);
    }

    public Gost3410KeyInfo(GOST3410ECParams2012 params, byte encodedKey[]) {
        super(params, encodedKey);
    }

    public Gost3410KeyInfo(GOST3410ECParams2012 params, byte x[], byte y[]) {
        super(params, x, y);
    }

    public AlgParamSpec getAlgParams() {
        return new GOST3410ECParamsWrapper2012(super.getAlgorithm());
    }
}
