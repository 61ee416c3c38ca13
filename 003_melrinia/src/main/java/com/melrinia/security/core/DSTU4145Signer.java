/*
 * Signs and checks 32-byte message hashes with binary-field elliptic curve arithmetic. An instance
 * is in one mode at a time: initForSigning stores a private key and clears the public point, and
 * initForVerifying does the reverse. Each rebuilds the BinaryCurveMultiplier and scratch buffers
 * only when the curve parameters change. Both paths turn the hash into a field element, multiply
 * it by the x coordinate of a computed point and reduce modulo the order to get r.
 */
package com.melrinia.security.core;

public final class DSTU4145Signer
{
    private DSTU4145ECParams curveParams = null;
    private DSTU4145PrivateKey privateKey = null;
    private AffinePoint publicPoint = null;
    private SeededRandomGenerator randomSource;
    private BinaryCurveMultiplier engine;
    private long[] hashValue = null;
    private long[] tempValue;
    private int[] rInts;
    private int[] sInts;
    private int[] randomInts;
    private byte[] sBytes;
    private byte[] rBytes;
    private int[] scratchInts;
    private long[] outputValue;
    private AffinePoint pointScratch;

    /**
     * Arrays sized from the field word count n are reallocated only when n changes, while sBytes
     * and rBytes are rebuilt on every call. For example, n = 4 gives 8-int r, s and random buffers
     * and a 16-int product buffer.
     */
    private void initEngine()
    {
        engine = new BinaryCurveMultiplier(curveParams);
        int sigHalfLen = curveParams.getSignatureLength()/2;
        sBytes = new byte[sigHalfLen];
        rBytes = new byte[sigHalfLen];
        int n = engine.getFieldOrder();
        if (hashValue == null || hashValue.length != n) {
            hashValue = new long[n];
            tempValue = new long[n];
            outputValue = new long[n];
            rInts = new int[2*n];
            sInts = new int[2*n];
            randomInts = new int[2*n];
            scratchInts = new int[4*n];
            pointScratch = new AffinePoint(new long[n], new long[n]);
        }
    }

    public final void initForSigning(DSTU4145PrivateKey key, SeededRandomGenerator random)
    {
        // On the first call curveParams is null, and equals(null) is false, so the engine is built
        // before first use.
        if (!key.getParams().equals(curveParams)) {
            curveParams = key.getParams();
            initEngine();
        }

        randomSource = random;
        privateKey = key;
        publicPoint = null;
    }

    public final byte[] generateSignature(byte[] messageHash)
    {
        if (privateKey == null) {
            if (publicPoint == null) {
                throw new IllegalStateException("instance was not initialized");
            }
            throw new IllegalStateException("instance is initialized for verification of digital signature");
        }

        if (messageHash.length != 32) {
            throw new IllegalArgumentException("wrong hash length");
        }

        AffinePoint basePoint = curveParams.getBasePoint();
        int[] order = curveParams.getOrder();
        FieldArithmetic fieldOps = engine.getField();
        MultiPrecisionMath math = fieldOps.getMath();

        LongArrayUtil.bytesToLongs(messageHash, hashValue);
        LongArrayUtil.setWord(hashValue, fieldOps.getWords()[0]);

        if (curveParams.isONB()) {
            curveParams.toOptimalBasis(fieldOps, hashValue);
        }
        // A zero hash element is replaced by one, so the product with x cannot be zero because of
        // the hash alone.
        if (LongArrayUtil.equals(hashValue, fieldOps.getZero())) {
            LongArrayUtil.copy(fieldOps.getOne(), hashValue);
        }

        while (true)
        {
            randomSource.fillInts(randomInts);
            // Generate random integer e2 in (0; n)
            MultiPrecisionMath.truncateBits(randomInts, MultiPrecisionMath.bitLength(order)-1);

            // Put e2 * G into R = (x, y), multiply x by the hash element
            engine.multiply(basePoint, randomInts, pointScratch);
            fieldOps.multiplyMod(pointScratch.getX(), hashValue, tempValue);

            if (curveParams.isONB()) {
                curveParams.fromOptimalBasis(fieldOps, tempValue);
            }
            // Calculate r = (x * h) % n
            FieldArithmetic.reduce(tempValue, order);
            // Check if r = 0, if so goto step 2
            if (!LongArrayUtil.equals(tempValue, fieldOps.getZero())) {
                LongArrayUtil.longsToInts(tempValue, rInts);
                // Calculate s = (r*key + e2)%n
                math.multiplyWords(privateKey.getValue(), rInts, scratchInts);
                math.divideWords(scratchInts, order, null, sInts);
                // Both addends are below the order, so their sum is below twice the order and one
                // subtraction suffices. That holds whether the sum overflowed the word array, with
                // addInto returning a carry, or merely reached the order.
                if (math.addInto(randomInts, sInts, sInts) > 0 ||
                        MultiPrecisionMath.compareMagnitude(sInts, order) >= 0)
                {
                    math.subtractInto(sInts, order, sInts);
                }
                // The product and the random multiplier are zeroed before a possible retry or
                // return.
                Utils.clean(scratchInts);
                Utils.clean(randomInts);

                if (MultiPrecisionMath.equals(sInts, math.getZeroVec())) {
                    continue;
                }
                break;
            }
        }

        int signatureLength = curveParams.getSignatureLength();
        byte[] signature = new byte[signatureLength];
        // The first half of the signature carries s, written through rBytes, and the second half
        // carries r from tempValue. verifySignature reads the halves back in the same order.
        LongArrayUtil.longsToBytes(tempValue, sBytes);
        Utils.toByteArray(sInts, rBytes);
        int halfLen = signatureLength >>> 1;
        System.arraycopy(rBytes, 0, signature, 0, halfLen);
        System.arraycopy(sBytes, 0, signature, halfLen, halfLen);
        return signature;
    }

    public final void initForVerifying(DSTU4145PublicKey key)
    {
        if (!key.getParams().equals(curveParams)) {
            curveParams = key.getParams();
            initEngine();
        }

        publicPoint = key.getPoint();
        privateKey = null;
    }

    public final boolean verifySignature(byte[] messageHash, byte[] signature)
    {
        if (publicPoint == null) {
            if (privateKey != null) {
                throw new IllegalStateException("instance is initialized for generation of digital signature");
            }
            throw new IllegalStateException("instance was not initialized");
        }

        if (messageHash.length != 32) {
            throw new IllegalArgumentException("wrong hash length");
        }

        AffinePoint basePoint = curveParams.getBasePoint();
        int[] order = curveParams.getOrder();
        FieldArithmetic fieldOps = engine.getField();
        MultiPrecisionMath math = fieldOps.getMath();

        int sigLen = signature.length;
        int expectLen = curveParams.getSignatureLength();
        // Odd lengths and lengths below the expected size fail; a longer even signature passes
        // only if each half is left-padded with zero bytes. For expectLen 64 and sigLen 68,
        // halfSig is 34 and halfLen 32, so bytes 0 to 1 and 34 to 35 must be zero. The values then
        // start at offsets 2 and 36.
        if ((sigLen & 0x1) == 1 || sigLen < expectLen) {
            return false;
        }

        int halfSig = sigLen >>> 1;
        int halfLen = expectLen >>> 1;

        for (int i = 0; i < halfSig - halfLen; ++i) {
            if (signature[i] != 0) {
                return false;
            }
        }
        for (int i = halfSig; i < 2*halfSig - halfLen; ++i) {
            if (signature[i] != 0) {
                return false;
            }
        }
        System.arraycopy(signature, halfSig - halfLen, rBytes, 0, halfLen);
        System.arraycopy(signature, 2*halfSig - halfLen, sBytes, 0, halfLen);
        // The first half becomes sInts and the second rInts, matching the layout generateSignature
        // writes.
        Utils.fromByteArray(rBytes, sInts);
        Utils.fromByteArray(sBytes, rInts);

        // Check if r < n
        if (MultiPrecisionMath.compareMagnitude(rInts, order) >= 0 ||
                // Check if s < n
                MultiPrecisionMath.compareMagnitude(sInts, order) >= 0 ||
                // Check if r == 0
                MultiPrecisionMath.equals(rInts, math.getZeroVec()) ||
                // Check if s == 0
                MultiPrecisionMath.equals(sInts, math.getZeroVec()))
        {
            return false;
        }

        LongArrayUtil.bytesToLongs(messageHash, hashValue);
        LongArrayUtil.setWord(hashValue, fieldOps.getWords()[0]);

        if (curveParams.isONB()) {
            curveParams.toOptimalBasis(fieldOps, hashValue);
        }
        if (LongArrayUtil.equals(hashValue, fieldOps.getZero())) {
            LongArrayUtil.copy(fieldOps.getOne(), hashValue);
        }

        // s goes with the base point and r with the public key point. The x coordinate of the
        // result is then handled as in signing, so it can be compared with r.
        engine.multiplyTwo(basePoint, sInts, publicPoint, rInts, pointScratch);
        // Multiply x of the resulting point by the hash element
        fieldOps.multiplyMod(pointScratch.getX(), hashValue, outputValue);

        if (curveParams.isONB()) {
            curveParams.fromOptimalBasis(fieldOps, outputValue);
        }
        // Check if the reduced value equals r
        FieldArithmetic.reduce(outputValue, order);
        LongArrayUtil.intsToLongs(rInts, tempValue);
        return LongArrayUtil.equals(outputValue, tempValue);
    }
}
