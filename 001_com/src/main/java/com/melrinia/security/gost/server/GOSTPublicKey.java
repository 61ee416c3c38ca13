/*
 * Presents a GOST 34.10 public key, parameters plus the value y held by GOST3410PublicKeyWrapper,
 * as a JCA PublicKey with algorithm GOST and format RAW. toString prints getEncoded as hex.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.GOST3410PublicKeyWrapper;
import com.melrinia.security.util.Utils;

import java.security.PublicKey;

public class GOSTPublicKey extends GOST3410PublicKeyWrapper implements PublicKey {

    public GOSTPublicKey(GOST3410PublicKeyWrapper key) {
        this(key.getParams(), key.getY());
    }

    public GOSTPublicKey(GOST3410Params params, byte[] y) {
        super(params, y);
    }

    public String getAlgorithm() {
        return "GOST";
    }

    public String getFormat() {
        return "RAW";
    }

    public String toString() {
        return Utils.bytesToHex(getEncoded());
    }
}
