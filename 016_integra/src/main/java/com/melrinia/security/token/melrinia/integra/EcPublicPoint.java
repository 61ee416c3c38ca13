/*
 * Holds a public point on a binary-field elliptic curve, built either from a compressed
 * x-coordinate or from separate x and y byte strings, with coordinates kept as word arrays in the
 * curve's working basis. Both constructors reject values wider than the field and cache the byte
 * form they were given. The getters build the other byte forms on first call and cache them under
 * the instance lock. getPoint hands the internal point to same-package code such as the signature
 * verifier.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.AffinePoint;

import com.melrinia.security.token.melrinia.integra.BitStringValue.ByteArrays;

public final class EcPublicPoint {

    /**
     * Coordinates are in the working basis: normal-basis words when the curve uses an optimal
     * normal basis, polynomial words otherwise.
     */
    private AffinePoint point;
    private BinaryEcCurve curve;
    /**
     * These are lazily filled encodings, each ceil(m/8) bytes for field degree m; null means not
     * yet computed.
     */
    private byte[] encodedX = null;
    private byte[] encodedY = null;
    private byte[] encodedCompressed = null;


    // Recovers the full point from a compressed x-coordinate
    public EcPublicPoint(BinaryEcCurve curve, byte[] encoded) {
        // Rebuilds y from x: substituting y = x·z into y² + xy = x³ + ax² + b, the terms computed
        // below, gives z² + z = x + a + b/x². That equation is solved for z, and the encoded
        // selector bit picks between the root z and z + 1.
        GF2mField field;
        int wordCount = (field = new GF2mField(curve)).getWordCount();
        int fieldDegree = curve.getFieldPoly()[0];
        int coefficientA = curve.getCoefficientA();
        long[] coefficientBWords = curve.getCoefficientBWords();
        long[] xWords = BigIntArrays.fromBytes(encoded, wordCount);
        // The input is accepted only if its bytes fit the word array and its value has at most m
        // bits; for m = 163 that means three 64-bit words holding at most 163 bits.
        if (ByteArrays.bitLength(encoded) <= wordCount << 3 && BigIntArrays.bitLength(xWords) <= fieldDegree) {
            long[] yWords = new long[wordCount];
            // When x equals the value field.getPolynomial() returns, y comes straight from
            // reduceDegenerate on b instead of from the quadratic.
            if (BigIntArrays.equalValues(xWords, field.getPolynomial())) {
                field.reduceDegenerate(coefficientBWords, yWords);
            } else {
                // Bit 0 of the encoding carries the root selector, so it is read before x is
                // corrected.
                int xBit0 = BigIntArrays.testBit(xWords, 0);
                // In the normal-basis case, the XOR of the low m bits of x is compared with a. One
                // is added to x when they differ, and x is then converted to the working basis.
                if (curve.isOptimalNormalBasis()) {
                    int i = fieldDegree;
                    int parity = 0;
                    for (; --i >= 0; ) {
                        parity = (int) (parity ^ (xWords[wordCount - 1 - (i >>> 6)] >>> i));
                    }
                    if ((parity & 1) != coefficientA) {
                        GF2mField.add(xWords, field.getOne(), xWords);
                    }
                    curve.toNormalBasis(field, xWords);
                } else {
                    // In polynomial form, x is restored by adding one whenever its field trace
                    // differs from a.
                    int trace = field.trace(xWords);
                    int parity = 0;
                    if (trace != coefficientA) {
                        GF2mField.add(xWords, field.getOne(), xWords);
                    }
                }
                // Computes t = x³ + ax² + b, then inverts x² in place and divides, so t becomes
                // the right side of z² + z = t.
                long[] t = new long[wordCount];
                long[] xSquared = new long[wordCount];
                field.square(xWords, xSquared);
                field.multiply(xWords, xSquared, t);
                if (coefficientA == 1) {
                    GF2mField.add(t, xSquared, t);
                }
                GF2mField.add(t, coefficientBWords, t);
                field.invert(xSquared, xSquared);
                field.multiply(t, xSquared, t);
                // If no solution exists, x is not the x-coordinate of any curve point.
                if (!field.solveQuadratic(t, yWords)) {
                    throw new IllegalArgumentException("invalid compressed public key specified");
                }
                // The root is kept when its trace equals the selector bit, otherwise z + 1 is
                // used; y is that root times x.
                if (field.trace(yWords) == xBit0) {
                    field.multiply(xWords, yWords, yWords);
                } else {
                    GF2mField.add(yWords, field.getOne(), yWords);
                    field.multiply(yWords, xWords, yWords);
                }
            }
            this.point = new AffinePoint(xWords, yWords);
            this.curve = curve;
            // Caches the input cut to ceil(m/8) bytes, for example 21 bytes for m = 163.
            this.encodedCompressed = ByteArrays.truncate(encoded, curve.getFieldPoly()[0] + 7 >>> 3);
        } else {
            throw new IllegalArgumentException("invalid compressed public key specified");
        }
    }


    public EcPublicPoint(BinaryEcCurve curve, byte[] xBytes, byte[] yBytes) {
        Dstu4145PointMultiplier multiplier = new Dstu4145PointMultiplier(curve);
        int wordCount = multiplier.getWordCount();
        int fieldDegree = curve.getFieldPoly()[0];
        long[] xWords;
        // Each coordinate must fit the word array and have at most m bits; x is checked before y,
        // and each error names the failing coordinate.
        if (BigIntArrays.bitLength(xWords = BigIntArrays.fromBytes(xBytes, wordCount)) <= fieldDegree && ByteArrays.bitLength(xBytes) <= wordCount << 3) {
            long[] yWords;
            if (BigIntArrays.bitLength(yWords = BigIntArrays.fromBytes(yBytes, wordCount)) <= fieldDegree && ByteArrays.bitLength(yBytes) <= wordCount << 3) {
                this.point = new AffinePoint(xWords, yWords);
                // Coordinates are converted in place to the working basis before the on-curve
                // check, which runs in that basis.
                if (curve.isOptimalNormalBasis()) {
                    curve.toNormalBasis(multiplier.getField(), this.point.getX());
                    curve.toNormalBasis(multiplier.getField(), this.point.getY());
                }
                if (!multiplier.isValidPoint(this.point)) {
                    throw new IllegalArgumentException("public key is not a point on the elliptic curve");
                }
                this.curve = curve;
                int byteLength = curve.getFieldPoly()[0] + 7 >>> 3;
                this.encodedX = ByteArrays.truncate(xBytes, byteLength);
                this.encodedY = ByteArrays.truncate(yBytes, byteLength);
            } else {
                throw new IllegalArgumentException("public key Y-coordinate is not an element of GF(2^m)");
            }
        } else {
            throw new IllegalArgumentException("public key X-coordinate is not an element of GF(2^m)");
        }
    }

    /**
     * Built on first call. For a normal-basis curve the x words are first copied into a scratch
     * array, so the polynomial conversion leaves the stored point in the working basis.
     */
    public final synchronized byte[] getX() {
        if (this.encodedX == null) {
            int byteLength = curve.getFieldPoly()[0] + 7 >>> 3;
            if (curve.isOptimalNormalBasis()) {
                GF2mField field;
                long[] words = new long[(field = new GF2mField(curve)).getWordCount()];
                BigIntArrays.copyAligned(this.point.getX(), words);
                curve.convertToPolynomial(field, words);
                this.encodedX = BigIntArrays.toBytes(words, byteLength);
            } else this.encodedX = BigIntArrays.toBytes(this.point.getX(), byteLength);
        }
        return ByteArrays.copy(this.encodedX);
    }

    /**
     * Follows the same lazy scheme as getX, applied to the y-coordinate.
     */
    public final synchronized byte[] getY() {
        if (this.encodedY == null) {
            int byteLength = curve.getFieldPoly()[0] + 7 >>> 3;
            if (curve.isOptimalNormalBasis()) {
                GF2mField field;
                long[] words = new long[(field = new GF2mField(curve)).getWordCount()];
                BigIntArrays.copyAligned(this.point.getY(), words);
                curve.convertToPolynomial(field, words);
                this.encodedY = BigIntArrays.toBytes(words, byteLength);
            } else this.encodedY = BigIntArrays.toBytes(this.point.getY(), byteLength);
        }
        return ByteArrays.copy(this.encodedY);
    }

    /**
     * Encodes x with bit 0 replaced by the trace of y/x, the selector the compressing constructor
     * reads back. The special x value from field.getPolynomial() encodes as ceil(m/8) zero bytes.
     */
    public final synchronized byte[] getCompressed() {
        if (this.encodedCompressed == null) {
            GF2mField field = new GF2mField(curve);
            int byteLength = curve.getFieldPoly()[0] + 7 >>> 3;
            if (BigIntArrays.equalValues(this.point.getX(), field.getPolynomial())) {
                this.encodedCompressed = new byte[byteLength];
                return ByteArrays.copy(this.encodedCompressed);
            }
            long[] words = new long[field.getWordCount()];
            field.invert(this.point.getX(), words);
            field.multiply(words, this.point.getY(), words);
            // Normal-basis curves start from the polynomial-form bytes of getX, which re-enters
            // this instance's lock, and set the lowest bit of the last byte to the trace.
            if (curve.isOptimalNormalBasis()) {
                this.encodedCompressed = this.getX();
                if ((this.encodedCompressed[this.encodedCompressed.length - 1] & 1) != field.trace(words)) {
                    this.encodedCompressed[this.encodedCompressed.length - 1] ^= 1;
                }
            } else {
                // In polynomial form, adding one toggles bit 0, so x changes only when its bit 0
                // disagrees with the trace.
                if (BigIntArrays.testBit(this.point.getX(), 0) != field.trace(words)) {
                    GF2mField.add(this.point.getX(), field.getOne(), words);
                    this.encodedCompressed = BigIntArrays.toBytes(words, byteLength);
                } else this.encodedCompressed = BigIntArrays.toBytes(this.point.getX(), byteLength);
            }
        }
        return ByteArrays.copy(this.encodedCompressed);
    }

    public final BinaryEcCurve getCurve() {
        return this.curve;
    }

    /**
     * Returns the internal point field, which the verifier uses for scalar multiplication.
     */
    final AffinePoint getPoint() {
        return this.point;
    }
}
