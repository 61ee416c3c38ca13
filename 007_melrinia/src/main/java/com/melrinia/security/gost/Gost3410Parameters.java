/*
 * Cipher key class whose constructors pass a private key, or curve parameters with a kek, to the
 * superclass. getParamSpec builds a fresh Gost2001ParamSet from the inherited domain on each call.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.AbstractCipherKey;
import com.melrinia.ui.CurveParams;
import com.melrinia.ui.DsaPrivateKey;
import com.melrinia.security.AlgParamSpec;

public class Gost3410Parameters extends AbstractCipherKey {
    public Gost3410Parameters(DsaPrivateKey k) {
        super(k);
    }

    public Gost3410Parameters(CurveParams p, byte[] kek) {
        super(p, kek);
    }

    public AlgParamSpec getParamSpec() {
        return new Gost2001ParamSet(super.getDomain());
    }

}
