package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.SeededRandomGenerator;

import com.melrinia.security.core.CurvePoint;

/** Provides generation and verification of digital signature.
 */
public final class SignatureEngine {
    /**
     * One instance holds mutable scratch buffers that are reused on every call, so it must not be
     * shared between concurrent operations.
     */
    private SeededRandomGenerator random;
    private KeyData signingKey = null;
    private CurvePoint publicPoint = null;

    private GOST3410ECParams2012 curve;
    private PointMultiplier pointMultiplier;
    private MontgomeryField orderArithmetic;

    private byte[] rBytes;
    private byte[] sBytes;
    private int[] rInts;
    private int[] sInts;
    private int[] hashInts;
    private int[] nonceInts;
    private int[] u1Ints;
    private int[] u2Ints;
    private int[] wInts;
    private int[] vInts;
    private CurvePoint resultPoint;
    private int[] wideInts;

    private void allocateBuffers() {
        final int intLen = curve.getWordCount();
        rInts = new int[intLen];
        sInts = new int[intLen];
        hashInts = new int[intLen];
        nonceInts = new int[intLen];
        u1Ints = new int[intLen];
        u2Ints = new int[intLen];
        wInts = new int[intLen];
        vInts = new int[intLen];

        wideInts = new int[intLen << 1];

        // Byte buffers hold 4 bytes per int. With intLen 8 they are 32 bytes, and wideInts holds
        // 16 ints for double-width reduction input.
        rBytes = new byte[intLen << 2];
        sBytes = new byte[intLen << 2];

        resultPoint = new CurvePoint(new int[intLen], new int[intLen]);
    }

    /** Initializes signing operation. <p>
     *  Note. Do not modify given key or random during signing.
     *
     * @param key user's private key to use for signing, <br/>not null
     * @param rnd random number generator to use for nonce choosing,
     *      <br/>not null
     *
     * @see #generateSignature
     */
    public void initSign(KeyData key, SeededRandomGenerator rnd) {
        // Curve helpers and buffers are rebuilt only when the curve changes. On the same curve,
        // the existing buffers are kept.
        if (!key.getCurve().equals(curve)) {
            curve = key.getCurve();
            pointMultiplier = new PointMultiplier(curve);
            orderArithmetic = new MontgomeryField(curve.getOrder());

            allocateBuffers();
        }

        random = rnd;
        signingKey = key;
        // The engine's mode is defined by which of signingKey and publicPoint is non-null.
        // Clearing publicPoint marks this engine as a signer.
        publicPoint = null;
    }

    /** Generates digital signature for given hash value, using previously
     *  provided private key and random generator. <p>
     *  Note. Do not modify given hash while signature generating in progress.
     *
     * @param hash hash value of message to sign, <br/>not null
     * @return generated digital signature
     *
     * @see #initSign
     *
     * @throws IllegalStateException if engine was not successfully
     *      {@link #initSign(KeyData, SeededRandomGenerator) initialized}
     *      previously
     * @throws IllegalArgumentException if hash is of wrong length
     */
    public byte[] generateSignature(final byte[] hash) {
        if (signingKey == null) {
            if (publicPoint == null) {
                throw new IllegalStateException("instance was not initialized");
            } else {
                throw new IllegalStateException(
                    "instance is initialized for verification " +
                    "of digital signature");
            }
        }

        final int hashLen = curve.getNbyte();

        if (hash.length != hashLen) {
            throw new IllegalArgumentException("wrong hash length");
        }

        final CurvePoint curveGen = curve.getBasePoint();
        final MultiPrecisionMath two = orderArithmetic.getNat();

        // Converting hash to int[] and reducing it by order
        ByteCodec2.bytesToInts(hash, wideInts);
        orderArithmetic.reduce(
                wideInts,
                hashInts);
        // A hash that reduces to zero is replaced with one. Verification does the same, and there
        // the hash must be invertible.
        if (MultiPrecisionMath.equals(hashInts, two.getZeroVec())) {
            // a hash reduced to zero is replaced with one
            ByteCodec2.copyRightAligned(two.getOneVec(), hashInts);
        }

        // The loop repeats until both r and s are non-zero, drawing a fresh nonce on each pass.
        for (;;) {
            // 1. Generate random nonce k
            two.randomBelowFrom(
                random,
                orderArithmetic.getModulus(),
                nonceInts);

            // 2. Generate curve point multiplying k by common generator
            pointMultiplier.multiply(
                curveGen,
                nonceInts,
                resultPoint);

            // 3. Calculate r = x1 mod order
            ByteCodec2.copyRightAligned(resultPoint.getX(), wideInts);
            orderArithmetic.reduce(wideInts, rInts);

            if (MultiPrecisionMath.equals(rInts, two.getZeroVec())) {
                // 4. If r equals 0, try again
                continue;
            }

            // 5. Calculate s = (r * priv + k * hash) mod order
            orderArithmetic.mulReduce(rInts, signingKey.getPrivateValue(), sInts);

            // The nonce buffer is overwritten in place with hash times k. It is then cleared so k
            // does not stay in memory.
            orderArithmetic.mulReduce(hashInts, nonceInts, nonceInts);
            orderArithmetic.modAdd(sInts, nonceInts, sInts);
            ByteCodec2.clearArray(nonceInts);

            if (MultiPrecisionMath.equals(sInts, two.getZeroVec())) {
                // 6. If s equals 0, try again
                continue;
            }

            // 7. Signature is pair (r,s)
            final byte[] signVec = new byte[hashLen << 1];
            ByteCodec2.intsToBytes(rInts, rBytes);
            ByteCodec2.intsToBytes(sInts, sBytes);
            // Only the first hashLen bytes of each value are copied. The signature is r followed
            // by s, 2 × hashLen bytes in total.
            System.arraycopy(rBytes, 0, signVec, 0, hashLen);
            System.arraycopy(sBytes, 0, signVec, hashLen, hashLen);

            return signVec;
        }
    }

    /** Initializes verification operation. <p>
     *  Note. Do not modify given key during verification.
     *
     * @param key source of public key to use for verification,
     *      <br/>not null
     *
     * @see #verifySignature
     */
    public void initVerify(EcPublicKey2 key) {
        if (!key.getCurve().equals(curve)) {
            curve = key.getCurve();
            pointMultiplier = new PointMultiplier(curve);
            orderArithmetic = new MontgomeryField(curve.getOrder());
        }

        publicPoint = key.getPublicPoint();
        // Clearing signingKey switches the engine to verify mode.
        signingKey = null;

        // Unlike initSign, buffers are reallocated on every call, even when the curve is
        // unchanged.
        allocateBuffers();
    }

    /** Verifies digital signature for given hash value, using previously
     *  provided public key. <p>
     *  Note. Do not modify given hash while signature verification
     *      in progress.<p>
     *
     * @param hash hash value of message whose signature is to verify,
     *      <br/>not null
     * @param signature digital signature to verify, <br/>not null
     * @return whether a call to {@link #generateSignature} with
     *      a hash resulting in given signature using private key
     *      corresponding to given public key has taken place
     *
     * @see #initVerify
     *
     * @throws IllegalStateException if engine was not successfully
     *      {@link #initVerify(EcPublicKey2) initialized}
     *      previously
     * @throws IllegalArgumentException if either hash or signature is of
     *      wrong length
     */
    public boolean verifySignature(final byte[] hash, final byte[] signature) {
        if (publicPoint == null) {
            if (signingKey == null) {
                throw new IllegalStateException("instance was not initialized");
            } else {
                throw new IllegalStateException(
                    "instance is initialized for generation " +
                    "of digital signature");
            }
        }

        final int hashLen = curve.getNbyte();

        if (hash.length != hashLen) {
            throw new IllegalArgumentException("wrong hash length");
        }

        // A signature must be exactly twice the hash length, r followed by s.
        if ((signature.length) != (hashLen << 1)) {
            throw new IllegalArgumentException("wrong sign length");
        }

        final CurvePoint curveGen = curve.getBasePoint();
        final MultiPrecisionMath two = orderArithmetic.getNat();

        // 1. Signature is pair (r,s).
        // Extract r and s from signature. Check that 0 < (r | s) < order
        System.arraycopy(signature, 0, rBytes, 0, hashLen);
        ByteCodec2.bytesToInts(rBytes, rInts);

        System.arraycopy(signature, hashLen, sBytes, 0, hashLen);
        ByteCodec2.bytesToInts(sBytes, sInts);

        // r and s outside the open range (0, order) make verification fail with false rather than
        // an exception.
        if ((MultiPrecisionMath.compareMagnitude(rInts, orderArithmetic.getModulus()) >= 0) ||
            (MultiPrecisionMath.compareMagnitude(sInts, orderArithmetic.getModulus()) >= 0) ||
            (MultiPrecisionMath.compareMagnitude(rInts, two.getZeroVec()) <= 0) ||
            (MultiPrecisionMath.compareMagnitude(sInts, two.getZeroVec()) <= 0)) {
            return false;
        }

        // Converting hash to int[] and reducing it by order
        ByteCodec2.bytesToInts(hash, wideInts);
        orderArithmetic.reduce(
                wideInts,
                hashInts);
        // This must mirror the zero-hash rule in generateSignature, or valid signatures of such
        // hashes would fail.
        if (MultiPrecisionMath.equals(hashInts, two.getZeroVec())) {
            // a hash reduced to zero is replaced with one
            ByteCodec2.copyRightAligned(two.getOneVec(), hashInts);
        }

        // 2. Calculate w = 1 / hash mod order
        orderArithmetic.modInverse(hashInts, wInts);

        // 3. Calculate u1 = (w * s) mod order
        orderArithmetic.montMul(wInts, sInts, u1Ints);

        // 4. Calculate u2 = (w * r) mod order
        orderArithmetic.montMul(wInts, rInts, u2Ints);

        // 5. Negate u2 and calculate (x1, y1) = u1 * curveGen + u2 * publicPoint
        orderArithmetic.modSub(two.getZeroVec(), u2Ints, u2Ints);
        // With u2 negated, one combined multiplication computes u1·G − u2·P, so no separate point
        // subtraction is needed.
        pointMultiplier.multiplyAndAdd(
                curveGen, u1Ints,
                publicPoint, u2Ints,
                resultPoint);

        // 6. Calculate v = x1 mod order
        ByteCodec2.copyRightAligned(resultPoint.getX(), wideInts);
        // v is reduced by the order exactly as r was when signing, so the two compare directly.
        orderArithmetic.reduce(wideInts, vInts);

        // 7. Signature is valid if v equals to r
        return MultiPrecisionMath.equals(vInts, rInts);
    }
}
