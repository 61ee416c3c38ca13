package com.melrinia.ui;

import java.math.BigInteger;

import com.melrinia.security.core.SeededRandomGenerator;

/**
 * GOST R 34.10-94 signature over the prime-field parameters of CurveParams (p, q, a): the
 * pure-Java counterpart of GostSigner. Signatures are 64 bytes, r in the first 32, s in the last 32.
 */
public final class Gost3410Signer {
    private DsaPrivateKey signingKey = null;
    private GostPublicKey verifyKey = null;
    private SeededRandomGenerator random = null;

    public Gost3410Signer() {
    }

    public void setPrivateKey(DsaPrivateKey key, SeededRandomGenerator random) {
        this.signingKey = key;
        this.random = random;
        this.verifyKey = null;
    }

    public void setPublicKey(GostPublicKey key) {
        this.verifyKey = key;
        this.signingKey = null;
    }

    public byte[] sign(byte[] hash) {
        if (signingKey == null)
            throw new IllegalStateException("instance was not initialized for signing");
        if (hash.length != 32)
            throw new IllegalArgumentException("wrong hash length");
        CurveParams params = signingKey.getParams();
        BigInteger p = new BigInteger(1, params.getPrime());
        BigInteger q = new BigInteger(1, params.getOrder());
        BigInteger a = new BigInteger(1, params.getGenerator());
        BigInteger x = new BigInteger(1, signingKey.toBytes());
        BigInteger h = hashValue(hash, q);
        byte[] kBytes = new byte[32];
        BigInteger r, s;
        do {
            BigInteger k;
            do {
                random.nextBytes(kBytes);
                k = new BigInteger(1, kBytes).mod(q);
                r = k.signum() == 0 ? BigInteger.ZERO : a.modPow(k, p).mod(q);
            } while (r.signum() == 0);
            // s = (x*r + k*h) mod q
            s = x.multiply(r).add(k.multiply(h)).mod(q);
        } while (s.signum() == 0);
        ByteCodec2.clearArray(kBytes);
        byte[] sign = new byte[64];
        System.arraycopy(ByteUtils.padTo(r.toByteArray(), 32), 0, sign, 0, 32);
        System.arraycopy(ByteUtils.padTo(s.toByteArray(), 32), 0, sign, 32, 32);
        return sign;
    }

    public boolean verify(byte[] hash, byte[] signature) {
        if (verifyKey == null)
            throw new IllegalStateException("instance was not initialized for verification");
        if (hash.length != 32)
            throw new IllegalArgumentException("wrong hash length");
        if (signature.length != 64)
            throw new IllegalArgumentException("wrong sign length");
        CurveParams params = verifyKey.getCurve();
        BigInteger p = new BigInteger(1, params.getPrime());
        BigInteger q = new BigInteger(1, params.getOrder());
        BigInteger a = new BigInteger(1, params.getGenerator());
        BigInteger y = new BigInteger(1, verifyKey.encode());
        byte[] half = new byte[32];
        System.arraycopy(signature, 0, half, 0, 32);
        BigInteger r = new BigInteger(1, half);
        System.arraycopy(signature, 32, half, 0, 32);
        BigInteger s = new BigInteger(1, half);
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(q) >= 0 || s.compareTo(q) >= 0)
            return false;
        // v = h^-1, z1 = s*v, z2 = (q - r)*v (mod q); u = (a^z1 * y^z2 mod p) mod q
        BigInteger v = hashValue(hash, q).modInverse(q);
        BigInteger z1 = s.multiply(v).mod(q);
        BigInteger z2 = q.subtract(r).multiply(v).mod(q);
        BigInteger u = a.modPow(z1, p).multiply(y.modPow(z2, p)).mod(p).mod(q);
        return u.equals(r);
    }

    /**
     * A hash reducing to zero is replaced by one, as GostSigner does.
     */
    private static BigInteger hashValue(byte[] hash, BigInteger q) {
        BigInteger h = new BigInteger(1, hash).mod(q);
        return h.signum() == 0 ? BigInteger.ONE : h;
    }
}
