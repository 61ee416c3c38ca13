/*
 * Checks a signature over a 32-byte hash against a public point, which setPublicKey must supply
 * before verify is called. setPublicKey rebuilds the point multiplier and the buffers only when
 * the curve changes, and every verify call overwrites those shared buffers, so one instance must
 * not run two verifications at once. The signature is split into two equal halves, and both values
 * are range-checked against the group order. A point is then computed from both halves, and its
 * hash-weighted x-coordinate is compared with the second half.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.AffinePoint;

import com.melrinia.security.token.melrinia.integra.AnyValue.Asn1ParamsParser;
import com.melrinia.security.token.melrinia.integra.BitStringValue.ByteArrays;

public final class EcdsaVerifier {

    private Asn1ParamsParser cache = null;
    private AffinePoint publicKey = null;
    private BinaryEcCurve curve = null;
    private Dstu4145PointMultiplier multiplier;

    private byte[] s;
    private byte[] r;

    private long[] hashLimbs = null;
    private long[] rLimbs;

    private int[] sInts;
    private int[] rInts;

    private long[] workLimbs;
    private AffinePoint workPoint;

    public EcdsaVerifier() {
    }

    public final void setPublicKey(EcPublicPoint key) {
        if (!key.getCurve().equals(this.curve)) {
            this.curve = key.getCurve();
            this.multiplier = new Dstu4145PointMultiplier(this.curve);
            // Each half of an encoded signature gets encodedSize / 2 bytes.
            int halfSize = this.curve.getEncodedSize() / 2;
            this.s = new byte[halfSize];
            this.r = new byte[halfSize];
            int wordCount = this.multiplier.getWordCount();
            // Word buffers are reallocated only when the word count changes; the int arrays are
            // twice as long because each 64-bit word splits into two ints.
            if (this.hashLimbs == null || this.hashLimbs.length != wordCount) {
                this.hashLimbs = new long[wordCount];
                this.rLimbs = new long[wordCount];
                this.workLimbs = new long[wordCount];
                this.sInts = new int[2 * wordCount];
                this.rInts = new int[2 * wordCount];
                this.workPoint = new AffinePoint(new long[wordCount], new long[wordCount]);
            }
        }
        this.publicKey = key.getPoint();
        this.cache = null;
    }

    public final boolean verify(byte[] hash, byte[] sig) {
        if (this.publicKey == null) {
            throw new IllegalStateException("instance was not initialized");
        }
        if (hash.length != 32) {
            throw new IllegalArgumentException("wrong hash length");
        }
        AffinePoint generator = this.curve.getBasePoint();
        int[] order = this.curve.getOrderWords();
        GF2mField field = this.multiplier.getField();
        NatModular orderNat = field.getOrderArithmetic();
        int sigLength = sig.length;
        int encodedSize = this.curve.getEncodedSize();
        // Accepts only even lengths of at least encodedSize. Example: encodedSize 64 and a 70-byte
        // signature give half 35 and halfEnc 32; bytes 0..2 and 35..37 must be zero, the first
        // value comes from bytes 3..34 and the second from bytes 38..69.
        if ((sigLength & 1) != 1 && sigLength >= encodedSize) {
            int half = sigLength >>> 1;
            int halfEnc = encodedSize >>> 1;
            for (int idx = 0; idx < half - halfEnc; idx++) {
                if (sig[idx] != 0) {
                    return false;
                }
            }
            for (int idx = half; idx < 2 * half - halfEnc; idx++) {
                if (sig[idx] != 0) {
                    return false;
                }
            }
            System.arraycopy(sig, half - halfEnc, this.r, 0, halfEnc);
            System.arraycopy(sig, 2 * half - halfEnc, this.s, 0, halfEnc);
            ByteArrays.bytesToInts(this.r, this.rInts);
            ByteArrays.bytesToInts(this.s, this.sInts);
            // Both values must lie in 1..order-1; a failed check returns false rather than
            // throwing.
            if (NatModular.compare(this.sInts, order) < 0 && NatModular.compare(this.rInts, order) < 0 && !NatModular.equal(this.sInts, orderNat.getZero()) && !NatModular.equal(this.rInts, orderNat.getZero())) {
                BigIntArrays.bytesToLongs(hash, this.hashLimbs);
                // The hash is cut to the bit count given by field.getDegreeWords()[0], converted
                // to the working basis if needed, and replaced by one when it equals the value of
                // field.getPolynomial().
                BigIntArrays.truncate(this.hashLimbs, field.getDegreeWords()[0]);
                if (this.curve.isOptimalNormalBasis()) {
                    this.curve.toNormalBasis(field, this.hashLimbs);
                }
                if (BigIntArrays.equalValues(this.hashLimbs, field.getPolynomial())) {
                    BigIntArrays.copyAligned(field.getOne(), this.hashLimbs);
                }
                // The first-half value scales the base point and the second-half value scales the
                // public point; workPoint receives the result.
                this.multiplier.multiply(generator, this.rInts, this.publicKey, this.sInts, this.workPoint);
                // The x of that point times the hash is moved to polynomial form if needed and
                // reduced against the order, and it must equal the second-half value for verify to
                // return true.
                field.multiply(this.workPoint.getX(), this.hashLimbs, this.workLimbs);
                if (this.curve.isOptimalNormalBasis()) {
                    this.curve.convertToPolynomial(field, this.workLimbs);
                }
                GF2mField.reduceToOrder(this.workLimbs, order);
                BigIntArrays.intsToLongs(this.sInts, this.rLimbs);
                if (BigIntArrays.equalValues(this.workLimbs, this.rLimbs)) return true;
            }
            return false;
        }
        return false;
    }
}
