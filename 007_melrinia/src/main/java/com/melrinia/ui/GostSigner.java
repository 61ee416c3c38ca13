package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.SeededRandomGenerator;

import com.melrinia.security.core.CurvePoint;

/**
 * Generation and verification of an elliptic-curve digital signature
 * for a 32-byte hash; the signature is 64 bytes (r followed by s).
 */
public final class GostSigner {
    private GOST3410ECParams domain;
    private PointMultiplier curveOps;
    private SeededRandomGenerator random;
    private MontgomeryField fieldOps;
    private RsaPrivateKey signingKey = null;
    private CurvePoint publicPoint = null;

    // reusable preallocated objects
    private final byte[] rBytes = new byte[32];
    private final byte[] sBytes = new byte[32];
    private final int[] rValue = new int[8];
    private final int[] sValue = new int[8];
    private final int[] hashValue = new int[8];
    private final int[] scalar = new int[8];
    private final int[] u1 = new int[8];
    private final int[] u2 = new int[8];
    private final int[] hashScalar = new int[8];
    private final int[] rCheck = new int[8];
    private final CurvePoint resultPoint = new CurvePoint(new int[8], new int[8]);

    // preallocated buffer for conversions
    private final int[] wide = new int[16];

    /**
     * Empty constructor to allow re-usage of instances for multiple calculation of digital signature and
     * multiple verification of digital signature.
     */
    public GostSigner() {
    }

    /**
     * Initializes this instance to generate digital signatures for specified parameters of the EC private key
     * using specified parameterized source of random bytes.
     *
     * @param key the private key to generate digital signatures.
     * @param random the parameterized source of random bytes.
     */
    public void initSign(RsaPrivateKey key, SeededRandomGenerator random) {
        // Curve helpers are rebuilt only when the domain changes, so reusing one curve keeps them.
        if (!key.getParams().equals(domain)) {
            this.domain = key.getParams();
            this.curveOps = new PointMultiplier(domain);
            this.fieldOps = new MontgomeryField(domain.getOrder());
        }
        this.random = random;
        this.signingKey = key;
        // Clearing the public point leaves the instance in signing mode only.
        this.publicPoint = null;
    }

    /**
     * Generates digital signature for specified digest of the data using
     * parameters of the EC private key specified for this instance
     * and previously used the parameterized random source of random bytes.
     *
     * @param hash the digest of the data.
     * @return digital signature.
     */
    public byte[] sign(byte[] hash) {
        if (this.signingKey == null){
            if (this.publicPoint == null) {
                throw new IllegalStateException("instance was not initialized");
            }
            else {
                throw new IllegalStateException("instance is initialized for verification of digital signature");
            }
        }
        if (hash.length != 32) {
            throw new IllegalArgumentException("wrong hash length");
        }
        CurvePoint G = domain.getBasePoint();
        MultiPrecisionMath fixedField = this.fieldOps.getNat();

        // A hash reducing to zero is replaced by one, so the hash value is never zero.
        ByteCodec2.bytesToInts(hash, this.wide);
        this.fieldOps.reduce(this.wide, this.hashValue);
        if (MultiPrecisionMath.equals(this.hashValue, fixedField.getZeroVec())) {
            ByteCodec2.copyRightAligned(fixedField.getOneVec(), this.hashValue);
        }

        // Nonces are drawn again whenever r or s comes out zero.
        do {
            do {
                do {
                    fixedField.randomBelowFrom(this.random,
                            this.fieldOps.getModulus(),
                            this.scalar);
                    this.curveOps.multiply(G, this.scalar, this.resultPoint);
                    ByteCodec2.copyRightAligned(this.resultPoint.getX(), this.wide);
                    this.fieldOps.reduce(this.wide, this.rValue);
                } while (MultiPrecisionMath.equals(this.rValue, fixedField.getZeroVec()));
                // s = (r*XC + k*h) mod q
                // XC is the private key
                this.fieldOps.mulReduce(this.rValue, this.signingKey.getPrivateExponentInts(), this.sValue);
                // The nonce array is overwritten with k*h and then cleared, so no nonce remains
                // after signing.
                this.fieldOps.mulReduce(this.hashValue, this.scalar, this.scalar);
                this.fieldOps.modAdd(this.sValue, this.scalar, this.sValue);
                ByteCodec2.clearArray(this.scalar);
            } while (MultiPrecisionMath.equals(this.sValue, fixedField.getZeroVec()));

            // Output is 64 bytes: r in the first 32, s in the last 32.
            byte[] sign = new byte[64];
            ByteCodec2.intsToBytes(this.rValue, this.rBytes);
            ByteCodec2.intsToBytes(this.sValue, this.sBytes);
            System.arraycopy(this.rBytes, 0, sign, 0, 32);
            System.arraycopy(this.sBytes, 0, sign, 32, 32);
            return sign;

        } while (true);
    }

    /**
     * Initializes this instance to verify digital signature
     * using specified parameters of the EC public key.
     *
     * @param key the public key.
     */
    public void initVerify(EcPublicKey key) {
        if (!key.getCurve().equals(domain)) {
            this.domain = key.getCurve();
            this.curveOps = new PointMultiplier(domain);
            this.fieldOps = new MontgomeryField(domain.getOrder());
        }
        this.publicPoint = key.getPoint();
        // Clearing the signing key leaves the instance in verification mode only.
        this.signingKey = null;
    }

    /**
     * Verifies digital signature specified for digest of the data using
     * parameters of the EC public key specified for this instance.
     *
     * @param hash the digest of the data.
     * @param signature the digital signature.
     * @return true if signature is verified; false otherwise.
     */
    public boolean verify(byte[] hash, byte[] signature) {
        if (this.publicPoint == null) {
            if (this.signingKey == null) {
                throw new IllegalStateException("instance was not initialized");
            }
            else {
                throw new IllegalStateException("instance is initialized for generation of digital signature");
            }
        }
        if (hash.length != 32) {
            throw new IllegalArgumentException("wrong hash length");
        }
        if (signature.length != 64) {
            throw new IllegalArgumentException("wrong sign length");
        }
        CurvePoint G = domain.getBasePoint();
        MultiPrecisionMath fixedField = this.fieldOps.getNat();

        System.arraycopy(signature, 0, this.rBytes, 0, 32);
        ByteCodec2.bytesToInts(this.rBytes, this.rValue);
        System.arraycopy(signature, 32, this.sBytes, 0, 32);
        ByteCodec2.bytesToInts(this.sBytes, this.sValue);

        // r and s must both lie in 1..q-1; anything else fails without further work.
        if (MultiPrecisionMath.compareMagnitude(this.rValue, this.fieldOps.getModulus()) >= 0
         || MultiPrecisionMath.compareMagnitude(this.sValue, this.fieldOps.getModulus()) >= 0
         || MultiPrecisionMath.compareMagnitude(this.rValue, fixedField.getZeroVec()) <= 0
         || MultiPrecisionMath.compareMagnitude(this.sValue, fixedField.getZeroVec()) <= 0) {
            return false;
        }
        
        ByteCodec2.bytesToInts(hash, this.wide);
        this.fieldOps.reduce(this.wide, this.hashValue);

        if (MultiPrecisionMath.equals(this.hashValue, fixedField.getZeroVec())) {
            ByteCodec2.copyRightAligned(fixedField.getOneVec(), this.hashValue);
        }

        // With v = h^-1, u1 = v*s and u2 = -v*r (mod q).
        this.fieldOps.modInverse(this.hashValue, this.hashScalar);
        this.fieldOps.montMul(this.hashScalar, this.sValue, this.u1);
        this.fieldOps.montMul(this.hashScalar, this.rValue, this.u2);
        this.fieldOps.modSub(fixedField.getZeroVec(), this.u2, this.u2);

        // Computes u1*G + u2*Q; the signature holds when the x coordinate of the result reduced
        // mod q equals r.
        this.curveOps.multiplyAndAdd(G, this.u1, this.publicPoint, this.u2, this.resultPoint);

        ByteCodec2.copyRightAligned(this.resultPoint.getX(), this.wide);
        this.fieldOps.reduce(this.wide, this.rCheck);

        return MultiPrecisionMath.equals(this.rCheck, this.rValue);
    }
}
