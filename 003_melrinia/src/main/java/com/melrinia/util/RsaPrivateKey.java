/*
 * RSA private key that adds the java.security.PrivateKey type to PrivateKeyHolder; the copy
 * constructor rebuilds a key from another holder's private exponent and CRT parameters.
 */
package com.melrinia.util;

import java.math.BigInteger;
import java.security.PrivateKey;

public class RsaPrivateKey
extends PrivateKeyHolder
implements PrivateKey {
    public RsaPrivateKey(byte[] encoded, RsaPrimePair rsaPrimePair) {
        super(encoded, rsaPrimePair);
    }

    public RsaPrivateKey(BigInteger bigInteger, RsaPrimePair rsaPrimePair) {
        super(bigInteger, rsaPrimePair);
    }

    public RsaPrivateKey(PrivateKeyHolder privateKeyHolder) {
        this(privateKeyHolder.getPrivateExponent(), privateKeyHolder.getCrtParams());
    }
}
