package com.melrinia.security.core;

/**
 * <p>An elliptic curve parameters
 */
final class BinaryFieldCurveParams {

    /**
     * Parameter a
     */
    int curveA;

    /**
     * Parameter b as bytes
     */
    byte[] curveB;

    /**
     * Order of the base point
     */
    int[] order;

    /**
     * Parameter b as field words
     */
    long[] basePoint;

    /**
     * Element from the field table, first row of cachedPowers
     */
    private long[] baseElement = null;

    /**
     * Element from the field table, used to build trinomialCache
     */
    private long[] auxElement = null;

    /**
     * Exponent table from the field table; null when the field polynomial was given directly
     */
    long[] exponents = null;

    /**
     * Exponents of the field polynomial, highest first
     */
    int[] fieldPolynomial;

    /**
     * Length of one field element in words
     */
    int fieldWords;

    /**
     * Rows used by multiplyAlt, built on first use
     */
    private long[][] trinomialCache = null;

    /**
     * Successive squares of baseElement, built on first use by multiplyFast
     */
    private long[][] cachedPowers = null;

    /**
     * <p>Parameterless constructor
     */
    public BinaryFieldCurveParams() {

    }

    /**
     * <p>Creates parameters for the field GF(2^degree) taken from the field table.
     *
     * @param degree length in bits of field
     * @param a      parameter a of curve
     * @param b      parameter b of curve
     * @param n      order of base point
     */
    public BinaryFieldCurveParams(int degree, int a, byte[] b, byte[] n) {
        // Rounds the bit length up to whole 64-bit words, e.g. degree 163 gives (163 + 63) >>> 6 =
        // 3 words.
        fieldWords = degree + 63 >>> 6;

        // The bound is 8 * fieldWords bits, the word capacity rather than the exact degree, so a b
        // longer than degree bits but within the words still passes here.
        if (Utils.byteLength(b) > 8 * fieldWords) {
            throw new IllegalArgumentException("parameter b is not an element of GF(2^m)");
        }

        if (Utils.byteLength(n) > 8 * fieldWords) {
            throw new IllegalArgumentException("bit length EC order must not be greater than GF order");

        }
        curveA = a;
        curveB = Utils.justifyArray(b, degree + 7 >>> 3);
        // The order is held in 32-bit ints, twice as many as the 64-bit field words, e.g. 3 field
        // words give 6 ints.
        order = Utils.fromByteArray(n, 2 * fieldWords);

        long[][] tbl;
        // Only degrees present in the field table are accepted; any other degree is rejected
        // before any table row is read.
        if ((tbl = FieldParamTable.lookup(degree)) == null) {
            throw new IllegalArgumentException("field order is not acceptable");
        }

        exponents = DSTU4145ECParams.toNineBitDigits(tbl[0]);

        // The table stores the polynomial exponents as longs; they are narrowed to int, and
        // element 0 is the degree used everywhere else.
        fieldPolynomial = new int[tbl[1].length];
        for (int i = 0; i < tbl[1].length; i++) {
            fieldPolynomial[i] = (int) tbl[1][i];
        }
        baseElement = tbl[2];
        auxElement = tbl[3];

        FieldArithmetic arithmetic = new FieldArithmetic(fieldPolynomial);
        basePoint = LongArrayUtil.bytesToLongs(curveB, fieldWords);
        // basePoint starts as the plain word form of b and is then transformed in place, so after
        // this constructor it no longer equals the word form of curveB.
        multiplyFast(arithmetic, basePoint);
    }

    /**
     * <p>Creates parameters with an arbitrary field polynomial.
     *
     * @param poly field polynomial
     * @param a    parameter a of curve
     * @param b    parameter b of curve
     * @param n    order of base point
     */
    public BinaryFieldCurveParams(int[] poly, int a, byte[] b, byte[] n) {
        fieldWords = poly[0] + 63 >>> 6;

        if (Utils.byteLength(b) > 8 * fieldWords) {
            throw new IllegalArgumentException("parameter b is not an element of GF(2^m)");
        }

        if (Utils.byteLength(n) > 8 * fieldWords) {
            throw new IllegalArgumentException("bit length EC order must not be greater than GF order");
        }

        fieldPolynomial = Utils.copy(poly);
        curveA = a;
        // b is copied to the byte length of the field, e.g. poly[0] = 163 gives (163 + 7) >>> 3 =
        // 21 bytes.
        curveB = Utils.justifyArray(b, poly[0] + 7 >>> 3);
        basePoint = LongArrayUtil.bytesToLongs(curveB, fieldWords);
        order = Utils.fromByteArray(n, 2 * fieldWords);
    }

    /**
     * <p>Creates parameters for the field GF(2^degree) taken from the field table.
     *
     * @param degree length in bits of field
     * @param a      parameter a of curve
     * @param b      parameter b of curve, used for the byte form
     * @param bp     field-word form of parameter b
     * @param n      order of base point
     */
    public BinaryFieldCurveParams(int degree, int a, long[] b, long[] bp, int[] n) {
        fieldWords = degree + 63 >>> 6;

        curveA = a;
        // The byte form is trimmed to the bit length of b, so it carries no leading zero bytes,
        // unlike the constructors taking bytes.
        curveB = LongArrayUtil.longsToBytes(b,
                LongArrayUtil.bitLength(b) + 7 >>> 3);
        order = n;
        basePoint = bp;

        // Unlike the byte constructor, a missing table entry is not checked here; an unknown
        // degree fails with a NullPointerException on tbl[0].
        long[][] tbl = FieldParamTable.lookup(degree);
        exponents = DSTU4145ECParams.toNineBitDigits(tbl[0]);
        fieldPolynomial = new int[tbl[1].length];
        for (int i = 0; i < tbl[1].length; i++) {
            fieldPolynomial[i] = (int) tbl[1][i];
        }
        baseElement = tbl[2];
        auxElement = tbl[3];
    }

    /**
     * <p>Creates parameters with an arbitrary field polynomial.
     *
     * @param poly field polynomial
     * @param a    parameter a of curve
     * @param b    parameter b of curve
     * @param n    order of base point
     */
    public BinaryFieldCurveParams(int[] poly, int a, long[] b, int[] n) {
        fieldWords = poly[0] + 63 >>> 6;

        // poly, b and n are stored as given, so later changes by the caller show up in these
        // parameters.
        fieldPolynomial = poly;
        curveA = a;
        basePoint = b;
        order = n;
        curveB = LongArrayUtil.longsToBytes(b,
                LongArrayUtil.bitLength(b) + 7 >>> 3);
    }

    /**
     * <p>Transforms b in place by a linear map built once from successive squares of baseElement.
     *
     * @param a field (arithmetic)
     * @param b field element
     */
    final void multiplyFast(FieldArithmetic a, long[] b) {
        int deg = a.getDegrees()[0];
        int fw = a.getWordCount();
        // The table is built once under the lock; later calls only read it, so all callers on one
        // instance share the same rows.
        synchronized (this) {
            if (cachedPowers == null) {
                cachedPowers = new long[deg][];
                // Row i holds baseElement squared i times; with no table entry baseElement is null
                // and this path cannot be used.
                cachedPowers[0] = baseElement;
                for (int i = 1; i < deg; i++) {
                    cachedPowers[i] = new long[fw];
                    a.square(cachedPowers[i - 1], cachedPowers[i]);
                }
            }
        }
        long[] dst = new long[fw];

        int count = fw - 1;
        int shift = deg - 1;
        for (int i = 0; i < deg; i++) {
            // Takes the input bits from the top (bit deg - 1) downward and pairs each one with
            // table row i.
            long src = b[count - (shift >>> 6)] >>> shift & 0x1;
            long[] cache = cachedPowers[i];
            for (int j = 0; j < deg; j++) {
                dst[count - (j >>> 6)] ^= (src & cache[count - (j >>> 6)] >>> j) << j;
            }
            shift--;
        }

        // The result is copied back into b before dst is cleared, so the clearing does not touch
        // the returned value.
        LongArrayUtil.copyWords(dst, b);
        Utils.clean(dst);
    }

    /**
     * <p>Transforms b in place by a linear map whose rows are built once from auxElement and exponents.
     *
     * @param a field (arithmetic)
     * @param b field element
     */
    final void multiplyAlt(FieldArithmetic a, long[] b) {
        int deg = a.getDegrees()[0];
        int fw = a.getWordCount();

        synchronized (this) {
            // Rows are built once; row 0 is all ones over the low deg bits, and each later row is
            // derived from the one before it and auxElement.
            if (trinomialCache == null) {
                long[] aux = this.auxElement;
                trinomialCache = new long[deg][];

                trinomialCache[0] = new long[fw];
                for (int i = 0; i < fw; i++) {
                    trinomialCache[0][i] = 0xFFFFFFFFFFFFFFFFL;
                }
                LongArrayUtil.clearHighBits(trinomialCache[0], deg);

                for (int i = 1; i < deg; i++) {
                    trinomialCache[i] = new long[fw];

                    long[] prev = trinomialCache[i - 1];
                    long[] next = trinomialCache[i];

                    int m = fieldPolynomial[0];
                    int fwi = m + 63 >> 6;
                    long[] x1 = new long[fwi];
                    long[] x2 = new long[fwi];

                    LongArrayUtil.copyWords(prev, x1);
                    LongArrayUtil.copyWords(aux, x2);

                    for (int j = 0; j < m; j++) {
                        int u = 0;
                        for (int k = 0; k < m - 1; k++) {
                            // Needs exponents with at least 2 * m - 1 entries; it is null when the
                            // polynomial was given directly, so this path needs a table entry.
                            u = u ^ (LongArrayUtil.testBit(x2,
                                    (int) (exponents[2 * k] + j + 1) % m) ^
                                    LongArrayUtil.testBit(x2, (int) (exponents[2 * k + 1] + j + 1) % m)) &
                                    LongArrayUtil.testBit(x1, (k + j + 1) % m);
                        }
                        u = u ^ LongArrayUtil.testBit(x2, (int) (exponents[2 * m - 2] + j + 1) % m) &
                                LongArrayUtil.testBit(x1, (m - 1 + j + 1) % m);

                        next[fwi - 1 - (j >>> 6)] ^= (long) u << j;
                    }
                }
            }
        }

        long[] dst = new long[fw];
        long[] row;
        int count = fw - 1;
        int shift = deg - 1;

        for (int i = 0; i < deg; i++) {
            row = trinomialCache[i];
            long src = b[count - (i >>> 6)] >>> i & 0x1;

            // Unlike multiplyFast, input bit i is taken from the low end and row bits are read
            // from the top down into output bit k.
            shift = deg - 1;
            for (int k = 0; k < deg; k++) {
                dst[count - (k >>> 6)] ^= (src & row[count - (shift >>> 6)] >>> shift) << k;
                shift--;
            }
        }

        LongArrayUtil.copyWords(dst, b);
        Utils.clean(dst);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BinaryFieldCurveParams)) {
            return false;
        }
        BinaryFieldCurveParams other = (BinaryFieldCurveParams) obj;
        if (curveA != other.curveA) {
            return false;
        }
        // The equality check leaves out basePoint and the cached tables; hashCode uses order only,
        // which keeps it consistent with this.
        if (!MultiPrecisionMath.equals(fieldPolynomial, other.fieldPolynomial)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(curveB, other.curveB)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(order, other.order)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return MultiPrecisionMath.hashCode(order);
    }

    /**
     * <p>Checks the parameters, throwing IllegalArgumentException on the first unmet condition.
     *
     * @param params parameters to check
     */
    static void validate(BinaryFieldCurveParams params) {
        long[] b = params.basePoint;
        int m = params.fieldPolynomial[0];
        FieldArithmetic arithmetic;
        MultiPrecisionMath math = (arithmetic = new FieldArithmetic(params.fieldPolynomial)).getMath();
        // The polynomial shape is checked only when it did not come from the field table.
        if (params.exponents == null) {
            for (int i = 1; i < params.fieldPolynomial.length; i++) {
                // Exponents must strictly decrease, so the degree is first and duplicate terms are
                // rejected.
                if (params.fieldPolynomial[i - 1] <= params.fieldPolynomial[i]) {
                    throw new IllegalArgumentException("representation of field polynomial is incorrect");
                }
            }
            if (params.fieldPolynomial.length != 3 && params.fieldPolynomial.length != 5) {
                throw new IllegalArgumentException("field polynomial must be trinomial or pentanomial");
            }
            if (!DSTU4145ECParams.isPrimitivePolynomial(arithmetic, params.fieldPolynomial)) {
                throw new IllegalArgumentException("field polynomial is not primitive");
            }
        }
        if (params.curveA != 0 && params.curveA != 1) {
            throw new IllegalArgumentException("parameter a must be 0 or 1");
        }
        if (LongArrayUtil.bitLength(b) > m) {
            throw new IllegalArgumentException("parameter b is not an element of GF(2^m)");
        }
        if (LongArrayUtil.bitLength(b) == 0) {
            throw new IllegalArgumentException("parameter b is zero");
        }
        // A single-int order is rejected when it is at most 2; this is a signed compare, so a
        // top-bit-set int counts as negative.
        if (params.order.length == 1 && params.order[0] <= 2) {
            throw new IllegalArgumentException("parameter n must be greater than 2");
        }
        if (!MultiPrecisionMath.isProbablePrime(params.order)) {
            throw new IllegalArgumentException("base point order must be prime");
        }
        if (MultiPrecisionMath.bitLength(params.order) > m) {
            throw new IllegalArgumentException("bit length EC order must not be greater than GF order");
        }
        if (!DSTU4145ECParams.passesMovCondition(math, params.order, params.fieldPolynomial[0])) {
            throw new IllegalArgumentException("Menezes-Okamoto-Vanstoune condition is not met");
        }
        int[] minOrder = new int[params.fieldWords << 1];
        int[] bound = new int[params.fieldWords << 1];
        MultiPrecisionMath.shiftRight(math.getOneVec(), 160, minOrder);
        MultiPrecisionMath.shiftRight(math.getOneVec(), params.fieldPolynomial[0], bound);
        // After the square root, bound is sqrt(2^m), e.g. m = 164 gives 2^82.
        math.sqrt(bound, bound);
        // bound becomes 4 * (sqrt(2^m) + 1); any carry out of the additions fails the check
        int carry;
        // Each add returns its carry; the sum must be zero or less, so any overflow fails the
        // check along with too small an order.
        if ((carry = 2 * (2 * math.addInto(bound, math.getOneVec(), bound) + math.addInto(bound, bound, bound))
                + math.addInto(bound, bound, bound)) <= 0 && MultiPrecisionMath.compareMagnitude(params.order, minOrder) >= 0
                && MultiPrecisionMath.compareMagnitude(params.order, bound) >= 0) {
            return;
        }
        throw new IllegalArgumentException("condition n >= max(2^160, sqrt(2^(m + 4)) + 4) is not met");
    }
}
