package com.melrinia.security.file.iit;

import com.melrinia.security.token.melrinia.integra.BigIntArrays;

/**
 * A class representing a public key in ECC signature and encryption
 * operations.
 */
public final class PublicKey {

    /**
     * The public point <i>(QE)<sub>x, y</sub></i> used for ECC encryption and
     * signature verification.
     */
    private ProjectivePoint publicPoint;

    /**
     * The curve used for ECC encryption and signing.
     */
    private BinaryCurve curve;

    /**
     * Cached encodings of the coordinates and of the compressed form.
     */
    private byte[] encodedX = null, encodedY = null, encodedCompressed = null;

    /**
     * Constructor to create a public key from its compressed form and a
     * selected elliptic curve.
     *
     * @param ec The elliptic curve where this public point lies on (public
     *        domain parameter).
     * @param q The compressed public point.
     *
     * @throws IllegalArgumentException If <tt>q</tt> is not a valid
     *         compressed public point on the elliptic curve.
     */
    public PublicKey(final BinaryCurve ec, final byte[] q) {
        final GF2mField field = new GF2mField(ec);
        final int wordCount = field.getWordCount();
        final int m = ec.getExponents()[0];
        final int c = ec.getA();
        final long[] b = ec.getBWords();
        final long[] x = BigIntArrays.fromBytes(q, wordCount);

        if (Asn1Codec.significantByteCount(q) > (wordCount << 3)
                || BigIntArrays.bitLength(x) > m) {
            throw new IllegalArgumentException(
                    "invalid compressed public key specified");
        }

        final long[] y = new long[wordCount];

        // For x = 0 the point is found directly from b by the field's frobenius routine; no square
        // root is needed.
        if (BigIntArrays.equalValues(x, field.getZero())) {
            field.frobenius(b, y);
        } else {
            // The lowest bit of the compressed x carries the y choice; the field bit is then
            // restored from the curve trace condition.
            final int c1 = BigIntArrays.testBit(x, 0);

            if (ec.isOptimalNormalBasis()) {
                // Parity of the m low bits of x
                int o = 0;

                // In a normal basis the trace is the parity of all m coordinate bits, so the
                // encoded bit is corrected to make the trace equal a.
                for (int i = m - 1; i >= 0; i--) {
                    o ^= x[wordCount - 1 - (i >>> 6)] >>> i;
                }

                o &= 1;

                if (o != c) {
                    GF2mField.add(x, field.getOne(), x);
                }

                ec.multiplyByBasisPowers(field, x);
            } else if (field.trace(x) != c) {
                GF2mField.add(x, field.getOne(), x);
            }

            final long[] t1 = new long[wordCount];
            final long[] t2 = new long[wordCount];

            // t1 = (x^3 + c x^2 + b) / x^2; solve for y' with the field
            // routine, then y = y' * x
            field.square(x, t2);
            field.multiply(x, t2, t1);

            if (c == 1) {
                GF2mField.add(t1, t2, t1);
            }

            GF2mField.add(t1, b, t1);
            field.invert(t2, t2);
            field.multiply(t1, t2, t1);

            // No solution means that x is not the x-coordinate of any curve point.
            if (!field.sqrt(t1, y)) {
                throw new IllegalArgumentException(
                        "invalid compressed public key specified");
            }

            // Of the two solutions z and z+1, the one whose trace matches the stored bit is used,
            // then y = x*z.
            if (field.trace(y) == c1) {
                field.multiply(x, y, y);
            } else {
                GF2mField.add(y, field.getOne(), y);
                field.multiply(y, x, y);
            }
        }

        publicPoint = new ProjectivePoint(x, y);
        curve = ec;

        // The input is stored in the compressed cache so getEncodedCompressed returns it without
        // recomputation.
        encodedCompressed = Asn1Codec.toFixedBytes(q, (ec
                .getExponents()[0] + 7) >>> 3);
    }

    /**
     * Constructor to create a public key from both of the public point's
     * coordinates and a selected elliptic curve. This public key will be
     * used for ECC encryption and/or signature verification.
     *
     * @param ec The elliptic curve where this public point lies on (for
     *        ECC domain parameters).
     * @param xBytes The X-coordinate of the public point.
     * @param yBytes The Y-coordinate of the public point.
     *
     * @throws IllegalArgumentException If one or both coordinates of the
     *         public point are not elements of <i>GF(2^m)</i> or if the
     *         provided point is not a valid point on the elliptic curve.
     */
    public PublicKey(final BinaryCurve ec, final byte[] xBytes,
            final byte[] yBytes) {
        long[] t;

        final EllipticCurveMultiplier ecc = new EllipticCurveMultiplier(ec);
        final int wordCount = ecc.getWordCount();
        final int m = ec.getExponents()[0];

        if (BigIntArrays.bitLength(t = BigIntArrays.fromBytes(
                xBytes, wordCount)) > m
                || Asn1Codec.significantByteCount(xBytes) > (wordCount << 3)) {
            throw new IllegalArgumentException(
                    "public key X-coordinate is not an element of GF(2^m)");
        }

        final long[] x = t;

        if (BigIntArrays.bitLength(t = BigIntArrays.fromBytes(
                yBytes, wordCount)) > m
                || Asn1Codec.significantByteCount(yBytes) > (wordCount << 3)) {
            throw new IllegalArgumentException(
                    "public key Y-coordinate is not an element of GF(2^m)");
        }

        final long[] y = t;

        publicPoint = new ProjectivePoint(x, y);

        // Coordinates arrive in polynomial basis and are converted before the curve check, since
        // field arithmetic works in the curve's basis.
        if (ec.isOptimalNormalBasis()) {
            ec.multiplyByBasisPowers(ecc.getArithmetic(), publicPoint
                    .getXCoord());

            ec.multiplyByBasisPowers(ecc.getArithmetic(), publicPoint
                    .getYCoord());
        }

        // Check the defining equation of the elliptic curve for
        // the supplied point.
        if (!ecc.isOnCurve(publicPoint)) {
            throw new IllegalArgumentException(
                    "public key is not a point on the elliptic curve");
        }
        curve = ec;

        // Initialize encodedX and encodedY.
        final int nbytes = (ec.getExponents()[0] + 7) >>> 3;
        // The caller's bytes, padded to the field size in bytes, are cached so the getters return
        // them unchanged.
        this.encodedX = Asn1Codec.toFixedBytes(xBytes, nbytes);
        this.encodedY = Asn1Codec.toFixedBytes(yBytes, nbytes);
    }

    /**
     * Creates a public key from an already computed public point.
     *
     * @param ec The elliptic curve where the point belongs (public domain
     *        parameter).
     * @param d The point <i>(QE)<sub>x,y</sub></i>.
     */
    PublicKey(final BinaryCurve ec, final ProjectivePoint d) {

        curve = ec;
        publicPoint = d;
    }

    /**
     * Fetch <i>(QE)<sub>x</sub></i> of the public point <i>(QE)<sub>x,
     * y</sub></i>.
     *
     * @return The X-coordinate <i>(QE)<sub>x</sub></i> of the public point.
     */
    public final synchronized byte[] getEncodedX() {

        if (encodedX == null) {
            // Field size in bytes, rounded up, e.g. m = 163 gives 21 bytes.
            final int l = (curve
                    .getExponents()[0] + 7) >>> 3;

            if (curve.isOptimalNormalBasis()) {
                final GF2mField field = new GF2mField(
                        curve);

                // Converts a copy so the stored point stays in normal basis for field arithmetic.
                final long[] x = new long[field.getWordCount()];

                BigIntArrays.copyAligned(publicPoint
                        .getXCoord(), x);

                curve.multiplyByBasisTable(field, x);

                encodedX = BigIntArrays.toBytes(x, l);
            } else {
                encodedX = BigIntArrays.toBytes(publicPoint
                        .getXCoord(), l);
            }
        }
        // A copy is returned so callers cannot change the cached encoding.
        return Asn1Codec.copyBytes(encodedX);
    }

    /**
     * Fetch <i>(QE)<sub>y</sub></i> of the public point <i>(QE)<sub>x,
     * y</sub></i>.
     *
     * @return The Y-coordinate <i>(QE)<sub>y</sub></i> of the public point.
     */
    public final synchronized byte[] getEncodedY() {

        if (encodedY == null) {
            final int l = (curve
                    .getExponents()[0] + 7) >>> 3;

            if (curve.isOptimalNormalBasis()) {
                final GF2mField field = new GF2mField(
                        curve);

                final long[] y = new long[field.getWordCount()];

                BigIntArrays.copyAligned(publicPoint
                        .getYCoord(), y);

                curve.multiplyByBasisTable(field, y);

                encodedY = BigIntArrays.toBytes(y, l);
            } else {
                encodedY = BigIntArrays.toBytes(publicPoint
                        .getYCoord(), l);
            }
        }
        return Asn1Codec.copyBytes(encodedY);
    }

    /**
     * Fetch the compressed form of the public key: the X-coordinate with its
     * lowest bit set to the trace of <i>y / x</i>.
     *
     * @return The compressed public point, all zero if <i>x</i> is zero.
     */
    public final synchronized byte[] getEncodedCompressed() {

        if (this.encodedCompressed == null) {
            final GF2mField field = new GF2mField(
                    curve);
            final int l = (curve
                    .getExponents()[0] + 7) >>> 3;

            if (BigIntArrays.equalValues(publicPoint.getXCoord(), field
                    .getZero())) {
                this.encodedCompressed = new byte[l];
                return Asn1Codec.copyBytes(this.encodedCompressed);
            }
            final long[] t = new long[field.getWordCount()];
            field.invert(publicPoint.getXCoord(), t);
            field.multiply(t, publicPoint.getYCoord(), t);

            if (curve.isOptimalNormalBasis()) {
                // In a normal basis the compressed form is the encoded x with its last bit forced
                // to the trace of y/x.
                this.encodedCompressed = getEncodedX();
                if ((this.encodedCompressed[this.encodedCompressed.length - 1]
                        & 1) != field.trace(t)) {
                    this.encodedCompressed[this.encodedCompressed.length - 1] ^= 1;
                }
            } else if (BigIntArrays.testBit(publicPoint.getXCoord(), 0) != field.trace(t)) {
                GF2mField.add(publicPoint.getXCoord(), field
                        .getOne(), t);
                this.encodedCompressed = BigIntArrays.toBytes(t, l);
            } else {
                this.encodedCompressed = BigIntArrays.toBytes(publicPoint
                        .getXCoord(), l);
            }
        }
        return Asn1Codec.copyBytes(this.encodedCompressed);
    }

    public final BinaryCurve getCurve() {

        return curve;
    }

    final ProjectivePoint getPoint() {

        return publicPoint;
    }
}
