package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.AbstractPublicKey;
import com.melrinia.ui.EcPublicKey;

/**
 * GOST R 34.10-2001 public key as the factories' key generators hand it out and their EC signers
 * take it.
 */
public class GostPublicKey extends AbstractPublicKey {

    public GostPublicKey(EcPublicKey key) {
        super(key);
    }

    public GostPublicKey(GOST3410ECParams params, byte[] x, byte[] y) {
        super(params, x, y);
    }

    public AlgParamSpec getAlgParams() {
        return new Gost3410PrivateKey(getAlgorithm());
    }
}
