package com.melrinia.security.core;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/** Makes GOST R 34.10-2001 key pairs: d random in [1, q-1], Q = dP (the point maths is Bouncy Castle's). */
public final class GOST3410ECKeyPairGenerator {
    private final GOST3410ECParams params;
    private final SecurePRNG random;
    private GOST3410ECPrivateKey privateKey;
    private GOST3410ECPublicKey publicKey;

    public GOST3410ECKeyPairGenerator(GOST3410ECParams params, SecurePRNG random) {
        this.params = params;
        this.random = random;
    }

    public void generate() {
        BigInteger q = new BigInteger(1, params.getQ());
        byte[] buf = new byte[GOST3410ECParams.getNbyte()];
        BigInteger d;
        do {
            random.nextBytes(buf);
            d = new BigInteger(1, buf);
        } while (d.signum() == 0 || d.compareTo(q) >= 0);
        privateKey = new GOST3410ECPrivateKey(params, buf);
        publicKey = getPublicByPrivate(privateKey);
    }

    public GOST3410ECPrivateKey getPrivate() {
        if (privateKey == null)
            throw new IllegalStateException("key pair was not generated");
        return privateKey;
    }

    public GOST3410ECPublicKey getPublic() {
        if (publicKey == null)
            throw new IllegalStateException("key pair was not generated");
        return publicKey;
    }

    public static GOST3410ECPublicKey getPublicByPrivate(GOST3410ECPrivateKey key) {
        GOST3410ECParams params = key.getParams();
        ECPoint q = params.toDomain().getG().multiply(new BigInteger(1, key.getD())).normalize();
        return new GOST3410ECPublicKey(params, q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
    }
}
