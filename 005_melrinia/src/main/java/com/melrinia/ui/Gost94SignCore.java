package com.melrinia.ui;

import java.math.BigInteger;
import java.security.SecureRandom;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.core.GOST3410PrivateKey;
import com.melrinia.security.core.GOST3410PublicKey;
import com.melrinia.security.core.SecurePRNG;
import org.bouncycastle.crypto.params.GOST3410Parameters;
import org.bouncycastle.crypto.params.GOST3410PrivateKeyParameters;
import org.bouncycastle.crypto.params.GOST3410PublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.GOST3410Signer;

/**
 * GOST R 34.10-94 signature of a 32-byte hash (read as an unsigned big-endian number); the
 * signature is r followed by s, 32 bytes each, big-endian. The maths is Bouncy Castle's.
 */
public final class Gost94SignCore {
    private final GOST3410Signer signer = new GOST3410Signer();

    public void initSign(GOST3410PrivateKey key, final SecurePRNG random) {
        SecureRandom rnd = new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                random.nextBytes(bytes);
            }
        };
        signer.init(true, new ParametersWithRandom(
                new GOST3410PrivateKeyParameters(new BigInteger(1, key.getX()), domain(key.getParams())), rnd));
    }

    public void initVerify(GOST3410PublicKey key) {
        signer.init(false, new GOST3410PublicKeyParameters(new BigInteger(1, key.getY()), domain(key.getParams())));
    }

    public byte[] sign(byte[] hash) {
        BigInteger[] rs = signer.generateSignature(reversed(hash));
        byte[] sign = new byte[64];
        put(rs[0], sign, 0);
        put(rs[1], sign, 32);
        return sign;
    }

    public boolean verify(byte[] hash, byte[] sign) {
        if (sign.length != 64)
            return false;
        return signer.verifySignature(reversed(hash), new BigInteger(1, java.util.Arrays.copyOfRange(sign, 0, 32)),
                new BigInteger(1, java.util.Arrays.copyOfRange(sign, 32, 64)));
    }

    private static GOST3410Parameters domain(GOST3410Params p) {
        return new GOST3410Parameters(new BigInteger(1, p.getP()), new BigInteger(1, p.getQ()), new BigInteger(1, p.getA()));
    }

    /** Bouncy Castle reads the hash little-endian; the hash here is big-endian. */
    private static byte[] reversed(byte[] hash) {
        byte[] r = new byte[hash.length];
        for (int i = 0; i < hash.length; i++)
            r[i] = hash[hash.length - 1 - i];
        return r;
    }

    private static void put(BigInteger v, byte[] out, int off) {
        byte[] raw = v.toByteArray();
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, off + 32 - n, n);
    }
}
