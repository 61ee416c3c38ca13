package com.melrinia.ui;

import java.math.BigInteger;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.core.GOST3410PrivateKey;
import com.melrinia.security.core.GOST3410PublicKey;
import com.melrinia.security.core.SecurePRNG;

/** Makes GOST R 34.10-94 key pairs: x random in [1, q-1], y = a^x mod p. */
public final class Gost94KeyCore {
    private final GOST3410Params params;
    private final SecurePRNG random;
    private GOST3410PrivateKey privateValue;
    private GOST3410PublicKey publicValue;

    public Gost94KeyCore(GOST3410Params params, SecurePRNG random) {
        this.params = params;
        this.random = random;
    }

    public void generate() {
        BigInteger q = new BigInteger(1, params.getQ());
        byte[] buf = new byte[(q.bitLength() + 7) / 8];
        BigInteger x;
        do {
            random.nextBytes(buf);
            x = new BigInteger(1, buf);
        } while (x.signum() == 0 || x.compareTo(q) >= 0);
        privateValue = new GOST3410PrivateKey(params, buf);
        publicValue = encodePublic(privateValue);
    }

    public GOST3410PrivateKey getPrivateValue() {
        if (privateValue == null)
            throw new IllegalStateException("key pair was not generated");
        return privateValue;
    }

    public GOST3410PublicKey getPublicValue() {
        if (publicValue == null)
            throw new IllegalStateException("key pair was not generated");
        return publicValue;
    }

    /** The public key of a private key. */
    public static GOST3410PublicKey encodePublic(GOST3410PrivateKey key) {
        GOST3410Params p = key.getParams();
        BigInteger y = new BigInteger(1, p.getA()).modPow(new BigInteger(1, key.getX()), new BigInteger(1, p.getP()));
        byte[] raw = y.toByteArray();
        byte[] out = new byte[p.getP().length];
        int n = Math.min(raw.length, out.length);
        System.arraycopy(raw, raw.length - n, out, out.length - n, n);
        return new GOST3410PublicKey(p, out);
    }
}
