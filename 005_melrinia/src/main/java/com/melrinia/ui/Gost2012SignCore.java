package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECPrivateKey2012;
import com.melrinia.security.core.GOST3410ECPublicKey2012;
import com.melrinia.security.core.SecurePRNG;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

/**
 * GOST R 34.10-2012 signature (256 or 512 bits) of a hash read as an unsigned big-endian number;
 * the signature is r followed by s, big-endian, each as long as the curve values.
 */
public final class Gost2012SignCore {
    private final ECGOST3410Signer signer = new ECGOST3410Signer();
    private int length;

    public void initSign(GOST3410ECPrivateKey2012 key, SecurePRNG random) {
        GOST3410ECParams2012 p = key.getParams();
        Gost2001SignCore.initSign(signer, key.getD(),
                Gost2001SignCore.domain(p.getP(), p.getA(), p.getB(), p.getQ(), p.getPx(), p.getPy()), random);
        length = p.getNbyte();
    }

    public void initVerify(GOST3410ECPublicKey2012 key) {
        GOST3410ECParams2012 p = key.getParams();
        Gost2001SignCore.initVerify(signer, key.getQx(), key.getQy(),
                Gost2001SignCore.domain(p.getP(), p.getA(), p.getB(), p.getQ(), p.getPx(), p.getPy()));
        length = p.getNbyte();
    }

    public byte[] sign(byte[] hash) {
        return Gost2001SignCore.sign(signer, hash, length);
    }

    public boolean verify(byte[] hash, byte[] sign) {
        return Gost2001SignCore.verify(signer, hash, sign, length);
    }
}
