package com.melrinia.ui;

import java.math.BigInteger;
import java.security.SecureRandom;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECPrivateKey;
import com.melrinia.security.core.GOST3410ECPublicKey;
import com.melrinia.security.core.SecurePRNG;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECCurve;

/**
 * GOST R 34.10-2001 signature of a 32-byte hash (read as an unsigned big-endian number); the
 * signature is r followed by s, 32 bytes each, big-endian. The maths is Bouncy Castle's.
 */
public final class Gost2001SignCore {
    private final ECGOST3410Signer signer = new ECGOST3410Signer();
    private int length;

    public void initSign(GOST3410ECPrivateKey key, SecurePRNG random) {
        GOST3410ECParams p = key.getParams();
        initSign(signer, key.getD(), domain(p.getP(), p.getA(), p.getB(), p.getQ(), p.getPx(), p.getPy()), random);
        length = GOST3410ECParams.getNbyte();
    }

    public void initVerify(GOST3410ECPublicKey key) {
        GOST3410ECParams p = key.getParams();
        initVerify(signer, key.getQx(), key.getQy(), domain(p.getP(), p.getA(), p.getB(), p.getQ(), p.getPx(), p.getPy()));
        length = GOST3410ECParams.getNbyte();
    }

    public byte[] sign(byte[] hash) {
        return sign(signer, hash, length);
    }

    public boolean verify(byte[] hash, byte[] sign) {
        return verify(signer, hash, sign, length);
    }

    static ECDomainParameters domain(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
        BigInteger n = new BigInteger(1, q);
        ECCurve curve = new ECCurve.Fp(new BigInteger(1, p), new BigInteger(1, a), new BigInteger(1, b), n, BigInteger.ONE);
        return new ECDomainParameters(curve, curve.createPoint(new BigInteger(1, px), new BigInteger(1, py)), n);
    }

    static void initSign(ECGOST3410Signer signer, byte[] d, ECDomainParameters domain, final SecurePRNG random) {
        SecureRandom rnd = new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                random.nextBytes(bytes);
            }
        };
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, d), domain), rnd));
    }

    static void initVerify(ECGOST3410Signer signer, byte[] qx, byte[] qy, ECDomainParameters domain) {
        signer.init(false, new ECPublicKeyParameters(
                domain.getCurve().createPoint(new BigInteger(1, qx), new BigInteger(1, qy)), domain));
    }

    /** r then s, each of length bytes. */
    static byte[] sign(ECGOST3410Signer signer, byte[] hash, int length) {
        BigInteger[] rs = signer.generateSignature(reversed(hash));
        byte[] sign = new byte[2 * length];
        put(rs[0], sign, 0, length);
        put(rs[1], sign, length, length);
        return sign;
    }

    static boolean verify(ECGOST3410Signer signer, byte[] hash, byte[] sign, int length) {
        if (sign.length != 2 * length)
            return false;
        return signer.verifySignature(reversed(hash), new BigInteger(1, java.util.Arrays.copyOfRange(sign, 0, length)),
                new BigInteger(1, java.util.Arrays.copyOfRange(sign, length, 2 * length)));
    }

    /** Bouncy Castle reads the hash little-endian; the hash here is big-endian. */
    private static byte[] reversed(byte[] hash) {
        byte[] r = new byte[hash.length];
        for (int i = 0; i < hash.length; i++)
            r[i] = hash[hash.length - 1 - i];
        return r;
    }

    private static void put(BigInteger v, byte[] out, int off, int length) {
        byte[] raw = v.toByteArray();
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, off + length - n, n);
    }
}
