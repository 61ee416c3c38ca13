package com.melrinia.ui;

import java.math.BigInteger;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECPrivateKey2012;
import com.melrinia.security.core.GOST3410ECPublicKey2012;
import com.melrinia.security.core.SecurePRNG;
import org.bouncycastle.math.ec.ECPoint;

/** Makes GOST R 34.10-2012 key pairs: d random in [1, q-1], Q = dP (the point maths is Bouncy Castle's). */
public final class Gost2012KeyCore {
    private final GOST3410ECParams2012 params;
    private final SecurePRNG random;
    private GOST3410ECPrivateKey2012 privateValue;
    private GOST3410ECPublicKey2012 publicValue;

    public Gost2012KeyCore(GOST3410ECParams2012 params, SecurePRNG random) {
        this.params = params;
        this.random = random;
    }

    public void generate() {
        BigInteger q = new BigInteger(1, params.getQ());
        byte[] buf = new byte[params.getNbyte()];
        BigInteger d;
        do {
            random.nextBytes(buf);
            d = new BigInteger(1, buf);
        } while (d.signum() == 0 || d.compareTo(q) >= 0);
        privateValue = new GOST3410ECPrivateKey2012(params, buf);
        publicValue = encodePublic(privateValue);
    }

    public GOST3410ECPrivateKey2012 getPrivateValue() {
        if (privateValue == null)
            throw new IllegalStateException("key pair was not generated");
        return privateValue;
    }

    public GOST3410ECPublicKey2012 getPublicValue() {
        if (publicValue == null)
            throw new IllegalStateException("key pair was not generated");
        return publicValue;
    }

    /** The public key of a private key. */
    public static GOST3410ECPublicKey2012 encodePublic(GOST3410ECPrivateKey2012 key) {
        GOST3410ECParams2012 p = key.getParams();
        ECPoint q = Gost2001SignCore.domain(p.getP(), p.getA(), p.getB(), p.getQ(), p.getPx(), p.getPy()).getG()
                .multiply(new BigInteger(1, key.getD())).normalize();
        return new GOST3410ECPublicKey2012(p, q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
    }
}
