package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.AbstractCryptoKey;
import com.melrinia.ui.RsaPrivateKey;

/**
 * GOST R 34.10-2001 private key as the factories' key generators hand it out and their EC signers
 * take it.
 */
public class GostPrivateKey extends AbstractCryptoKey {

    public GostPrivateKey(RsaPrivateKey privateKey) {
        super(privateKey);
    }

    public GostPrivateKey(GOST3410ECParams params, byte[] keyEncoded) {
        super(params, keyEncoded);
    }

    public AlgParamSpec getParamSpec() {
        return new Gost3410PrivateKey(getDomain());
    }
}
