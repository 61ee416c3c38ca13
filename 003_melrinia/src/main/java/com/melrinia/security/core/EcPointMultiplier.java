/*
 * Multiplies points of a short Weierstrass curve y^2 = x^3 + a*x + b by scalars, working on limb
 * arrays in Montgomery form through MontgomeryField and in Jacobian coordinates internally.
 * multiplySum is the entry point. For a point whose getPrecomputed table is set, it uses that
 * fixed-point comb table. Otherwise it builds an 8-entry table of odd multiples and recodes the
 * scalar into width-5 signed digits. Either way it runs one double-and-add loop for one or two
 * scalars and converts the result back to affine, non-Montgomery form. precomputeWindows builds
 * comb tables, and encodePrecomp and decodePrecomp serialise them. All methods share the tmp
 * arrays, scratch points and cached tables held in fields, so one instance must not serve two
 * callers at once.
 */
package com.melrinia.security.core;

final class EcPointMultiplier {
    private final MontgomeryField field;
    /**
     * Number of 32-bit limbs per field element (8 or 16 in the fixed constructors, the domain word
     * count otherwise); every temporary has this length, and fieldBits << 5 is the element width
     * in bits.
     */
    private final int fieldBits;
    /**
     * Curve coefficients a and b, converted to Montgomery form once at construction so the
     * formulas can use them directly.
     */
    private final int[] coefficientA;
    private final int[] coefficientB;
    /**
     * Triple the code treats as the point at infinity: X and Y equal to getMontOne, the value the
     * zero tests compare against, and Z equal to getOne; doublePoint and addPoint write the same
     * triple when a result is infinity.
     */
    private final CurvePoint infinityPoint;
    /**
     * Scratch limbs split by user so nested calls don't clash: tmp1-tmp4 for construction and
     * checkPoint, tmp5-tmp8 for doublePoint, tmp9-tmp12 for addPoint, tmp13 for toAffine and tmp14
     * for batchInvert.
     */
    private final int[] tmp1;
    private final int[] tmp2;
    private final int[] tmp3;
    private final int[] tmp4;
    private final int[] tmp5;
    private final int[] tmp6;
    private final int[] tmp7;
    private final int[] tmp8;
    private final int[] tmp9;
    private final int[] tmp10;
    private final int[] tmp11;
    private final int[] tmp12;
    private final int[] tmp13;
    private final int[] tmp14;
    /**
     * True when modulus minus the stored coefficientA equals 3 (bit length 2 and least significant
     * limb 3), which selects the cheaper branch in doublePoint.
     */
    private final boolean useSpecialDouble;
    /**
     * Signed-digit recodings of the two scalars, one entry per bit plus one, because a
     * signed-digit expansion can be one digit longer than the scalar.
     */
    private final int[] wnafDigits1;
    private final int[] wnafDigits2;
    /**
     * Odd multiples P, 3P, ..., 15P of the first and second point in affine Montgomery form;
     * precompA is kept between calls and rebuilt only when the first point changes.
     */
    private final CurvePoint[] precompA;
    private final CurvePoint[] precompB;
    /**
     * scratchA holds the current first point in Montgomery form for comparison with precompA[0];
     * scratchB holds P and then 2P during buildPrecomp.
     */
    private final CurvePoint scratchA;
    private final CurvePoint scratchB;
    /**
     * Seven rows of scratch limbs for batchInvert in buildPrecomp, one per table entry after the
     * first.
     */
    private int[][] precompTable;

    public EcPointMultiplier(Curve curve) {
        this(curve, 2);
    }

    public EcPointMultiplier(Curve curve, int type) {
        // Fixed 8-limb variant; type must be 0..2 and is passed on to MontgomeryField. The modulus
        // comes from getLimbsA, and coefficients a and b come from getLimbsB and getLimbsC.
        this.fieldBits = 8;
        if (type < 0 || type > 2) {
            throw new IllegalArgumentException("incorrect type use domain");
        }

        MontgomeryField montgomeryField = new MontgomeryField(curve.getLimbsA(), type);
        this.field = montgomeryField;
        this.coefficientA = new int[this.fieldBits];
        this.coefficientB = new int[this.fieldBits];
        Utils.copy(curve.getLimbsB(), this.coefficientA);
        Utils.copy(curve.getLimbsC(), this.coefficientB);
        montgomeryField.toMontgomery(this.coefficientA, this.coefficientA);
        montgomeryField.toMontgomery(this.coefficientB, this.coefficientB);
        this.tmp1 = new int[this.fieldBits];
        this.tmp2 = new int[this.fieldBits];
        this.tmp3 = new int[this.fieldBits];
        this.tmp4 = new int[this.fieldBits];
        this.tmp5 = new int[this.fieldBits];
        this.tmp6 = new int[this.fieldBits];
        this.tmp7 = new int[this.fieldBits];
        this.tmp8 = new int[this.fieldBits];
        this.tmp9 = new int[this.fieldBits];
        this.tmp10 = new int[this.fieldBits];
        this.tmp11 = new int[this.fieldBits];
        this.tmp12 = new int[this.fieldBits];
        this.tmp13 = new int[this.fieldBits];
        this.tmp14 = new int[this.fieldBits];
        // tmp1 is only borrowed here to test the coefficient; later calls overwrite it.
        montgomeryField.getNatOps().subtractInto(montgomeryField.getModulus(), this.coefficientA, this.tmp1);
        this.useSpecialDouble = MultiPrecisionMath.bitLength(this.tmp1) == 2 && this.tmp1[this.fieldBits - 1] == 3;
        this.wnafDigits1 = new int[(this.fieldBits << 5) + 1];
        this.wnafDigits2 = new int[(this.fieldBits << 5) + 1];
        // All points start as the infinity triple; the table entries are overwritten by
        // buildPrecomp before use.
        this.infinityPoint = new CurvePoint(montgomeryField.getMontOne(), montgomeryField.getMontOne(), montgomeryField.getOne());
        this.scratchA = new CurvePoint(montgomeryField.getMontOne(), montgomeryField.getMontOne(), montgomeryField.getOne());
        this.scratchB = new CurvePoint(montgomeryField.getMontOne(), montgomeryField.getMontOne(), montgomeryField.getOne());
        this.precompTable = new int[7][this.fieldBits];
        this.precompA = new CurvePoint[8];
        this.precompB = new CurvePoint[8];

        for (int i = this.precompA.length - 1; i >= 0; --i) {
            this.precompA[i] = new CurvePoint(montgomeryField.getMontOne(), montgomeryField.getMontOne(), montgomeryField.getOne());
            this.precompB[i] = new CurvePoint(montgomeryField.getMontOne(), montgomeryField.getMontOne(), montgomeryField.getOne());
        }
    }

    public EcPointMultiplier(EcDomainParams domain) {
        this(domain, 0);
    }

    private EcPointMultiplier(EcDomainParams domain, int mode) {
        // Same setup as the other constructors, with the limb count taken from the domain and
        // MontgomeryField type 0.
        this.fieldBits = domain.getWordCount();
        if (this.fieldBits > 16) {
            this.field = new MontgomeryField(domain.getLimbsA(), 0);
        } else {
            this.field = new MontgomeryField(domain.getLimbsA(), 0);
        }

        this.coefficientA = new int[this.fieldBits];
        this.coefficientB = new int[this.fieldBits];
        Utils.copy(domain.getLimbsB(), this.coefficientA);
        Utils.copy(domain.getLimbsC(), this.coefficientB);
        this.field.toMontgomery(this.coefficientA, this.coefficientA);
        this.field.toMontgomery(this.coefficientB, this.coefficientB);
        this.tmp1 = new int[this.fieldBits];
        this.tmp2 = new int[this.fieldBits];
        this.tmp3 = new int[this.fieldBits];
        this.tmp4 = new int[this.fieldBits];
        this.tmp5 = new int[this.fieldBits];
        this.tmp6 = new int[this.fieldBits];
        this.tmp7 = new int[this.fieldBits];
        this.tmp8 = new int[this.fieldBits];
        this.tmp9 = new int[this.fieldBits];
        this.tmp10 = new int[this.fieldBits];
        this.tmp11 = new int[this.fieldBits];
        this.tmp12 = new int[this.fieldBits];
        this.tmp13 = new int[this.fieldBits];
        this.tmp14 = new int[this.fieldBits];
        this.field.getNatOps().subtractInto(this.field.getModulus(), this.coefficientA, this.tmp1);
        this.useSpecialDouble = MultiPrecisionMath.bitLength(this.tmp1) == 2 && this.tmp1[this.fieldBits - 1] == 3;
        this.wnafDigits1 = new int[(this.fieldBits << 5) + 1];
        this.wnafDigits2 = new int[(this.fieldBits << 5) + 1];
        this.infinityPoint = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.scratchA = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.scratchB = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.precompTable = new int[7][this.fieldBits];
        this.precompA = new CurvePoint[8];
        this.precompB = new CurvePoint[8];
        int i = this.precompA.length - 1;

        for (int j = i; j >= 0; --j) {
            this.precompA[j] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
            this.precompB[j] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        }
    }

    public EcPointMultiplier(EllipticCurveParameters params) {
        // Fixed 16-limb variant with MontgomeryField type 2.
        this.fieldBits = 16;
        this.field = new MontgomeryField(params.getLimbsA(), 2);
        this.coefficientA = new int[this.fieldBits];
        this.coefficientB = new int[this.fieldBits];
        Utils.copy(params.getLimbsB(), this.coefficientA);
        Utils.copy(params.getLimbsC(), this.coefficientB);
        this.field.toMontgomery(this.coefficientA, this.coefficientA);
        this.field.toMontgomery(this.coefficientB, this.coefficientB);
        this.tmp1 = new int[this.fieldBits];
        this.tmp2 = new int[this.fieldBits];
        this.tmp3 = new int[this.fieldBits];
        this.tmp4 = new int[this.fieldBits];
        this.tmp5 = new int[this.fieldBits];
        this.tmp6 = new int[this.fieldBits];
        this.tmp7 = new int[this.fieldBits];
        this.tmp8 = new int[this.fieldBits];
        this.tmp9 = new int[this.fieldBits];
        this.tmp10 = new int[this.fieldBits];
        this.tmp11 = new int[this.fieldBits];
        this.tmp12 = new int[this.fieldBits];
        this.tmp13 = new int[this.fieldBits];
        this.tmp14 = new int[this.fieldBits];
        this.field.getNatOps().subtractInto(this.field.getModulus(), this.coefficientA, this.tmp1);
        this.useSpecialDouble = MultiPrecisionMath.bitLength(this.tmp1) == 2 && this.tmp1[this.fieldBits - 1] == 3;
        this.wnafDigits1 = new int[(this.fieldBits << 5) + 1];
        this.wnafDigits2 = new int[(this.fieldBits << 5) + 1];
        this.infinityPoint = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.scratchA = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.scratchB = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.precompTable = new int[7][this.fieldBits];
        this.precompA = new CurvePoint[8];
        this.precompB = new CurvePoint[8];
        int i = this.precompA.length - 1;

        for (int j = i; j >= 0; --j) {
            this.precompA[j] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
            this.precompB[j] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        }
    }

    public final CurvePoint getInfinity() {
        return this.infinityPoint;
    }

    public final MontgomeryField getField() {
        return this.field;
    }

    // Checks y^2 - (x^3 + a*x) - b == 0 for an affine point.
    public final boolean checkPoint(CurvePoint p) {
        // Input coordinates are plain affine values; they are converted into tmp3 and tmp4, so p
        // itself is not written. The check passes when the residue equals getMontOne, which the
        // code uses as zero.
        this.field.toMontgomery(p.getX(), this.tmp3);
        this.field.toMontgomery(p.getY(), this.tmp4);
        this.field.square(this.tmp4, this.tmp1);
        this.field.square(this.tmp3, this.tmp2);
        this.field.addMod(this.tmp2, this.coefficientA, this.tmp2);
        // Computing (x^2 + a) * x gives x^3 + a*x with one multiplication fewer.
        this.field.multiplyMod(this.tmp2, this.tmp3, this.tmp2);
        this.field.subMod(this.tmp1, this.tmp2, this.tmp1);
        this.field.subMod(this.tmp1, this.coefficientB, this.tmp1);
        return MultiPrecisionMath.equals(this.tmp1, this.field.getMontOne());
    }

    // Point doubling in Jacobian coordinates.
    private void doublePoint(CurvePoint p, CurvePoint r) {
        // A zero Y means a vertical tangent, so the result is infinity; the infinity triple, whose
        // Y is that same value, lands here too.
        if (MultiPrecisionMath.equals(p.getY(), this.field.getMontOne())) {
            Utils.copy(this.field.getMontOne(), r.getX());
            Utils.copy(this.field.getMontOne(), r.getY());
            Utils.copy(this.field.getOne(), r.getZ());
        } else {
            // tmp5 = Y^2 and tmp6 = S = 4*X*Y^2.
            this.field.square(p.getY(), this.tmp5);
            this.field.multiplyMod(p.getX(), this.tmp5, this.tmp6);
            this.field.addMod(this.tmp6, this.tmp6, this.tmp6);
            this.field.addMod(this.tmp6, this.tmp6, this.tmp6);
            // tmp7 receives M; the general branch computes 3*X^2 + a*Z^4.
            if (this.useSpecialDouble) {
                // 3 * (X + Z^2) * (X - Z^2), the shortcut for a = -3
                this.field.square(p.getZ(), this.tmp8);
                this.field.addMod(p.getX(), this.tmp8, this.tmp7);
                this.field.subMod(p.getX(), this.tmp8, this.tmp8);
                this.field.multiplyMod(this.tmp7, this.tmp8, this.tmp7);
                this.field.addMod(this.tmp7, this.tmp7, this.tmp8);
                this.field.addMod(this.tmp7, this.tmp8, this.tmp7);
            } else {
                this.field.square(p.getX(), this.tmp7);
                this.field.addMod(this.tmp7, this.tmp7, this.tmp8);
                this.field.addMod(this.tmp7, this.tmp8, this.tmp7);
                this.field.square(p.getZ(), this.tmp8);
                this.field.square(this.tmp8, this.tmp8);
                this.field.multiplyMod(this.tmp8, this.coefficientA, this.tmp8);
                this.field.addMod(this.tmp7, this.tmp8, this.tmp7);
            }

            // X' = M^2 - 2S. p.Y and p.Z are read for Z' before r.Y is written, so callers may
            // pass the same object as p and r, as multiplySum does.
            this.field.square(this.tmp7, r.getX());
            this.field.subMod(r.getX(), this.tmp6, r.getX());
            this.field.subMod(r.getX(), this.tmp6, r.getX());
            this.field.multiplyMod(p.getY(), p.getZ(), r.getZ());
            this.field.addMod(r.getZ(), r.getZ(), r.getZ());
            // tmp5 becomes 8*Y^4 and is parked in r.Y; then Y' = M*(S - X') - 8*Y^4.
            this.field.square(this.tmp5, this.tmp5);
            this.field.addMod(this.tmp5, this.tmp5, this.tmp5);
            this.field.addMod(this.tmp5, this.tmp5, this.tmp5);
            this.field.addMod(this.tmp5, this.tmp5, r.getY());
            this.field.subMod(this.tmp6, r.getX(), this.tmp5);
            this.field.multiplyMod(this.tmp7, this.tmp5, this.tmp5);
            this.field.subMod(this.tmp5, r.getY(), r.getY());
        }
    }

    // Adds p (Jacobian) and q (affine); a sign of -1 adds the negation of q.
    private void addPoint(CurvePoint p, CurvePoint q, int sign, CurvePoint r) {
        // q's Z is never read in the general case, so q must be affine, while p may be Jacobian.
        // Infinity on either side short-circuits to a copy; when sign is -1, the copied Y is
        // negated as modulus minus Y.
        if (p.equals(this.infinityPoint)) {
            Utils.copy(q.getX(), r.getX());
            Utils.copy(q.getY(), r.getY());
            Utils.copy(q.getZ(), r.getZ());
            if (sign == -1) {
                this.field.getNatOps().subtractInto(this.field.getModulus(), r.getY(), r.getY());
            }
        } else if (q.equals(this.infinityPoint)) {
            Utils.copy(p.getX(), r.getX());
            Utils.copy(p.getY(), r.getY());
            Utils.copy(p.getZ(), r.getZ());
        } else {
            // tmp9 = H = x_q*Z^2 - X and tmp10 = y_q*Z^3, negated when sign is -1.
            this.field.square(p.getZ(), this.tmp10);
            this.field.multiplyMod(q.getX(), this.tmp10, this.tmp9);
            this.field.subMod(this.tmp9, p.getX(), this.tmp9);
            this.field.multiplyMod(this.tmp10, p.getZ(), this.tmp10);
            this.field.multiplyMod(q.getY(), this.tmp10, this.tmp10);
            if (sign == -1) {
                this.field.getNatOps().subtractInto(this.field.getModulus(), this.tmp10, this.tmp10);
            }

            // H zero together with y_q*Z^3 + Y zero means the (signed) q is the negation of p, so
            // the sum is infinity.
            this.field.addMod(this.tmp10, p.getY(), this.tmp11);
            if (MultiPrecisionMath.equals(this.tmp9, this.field.getMontOne()) && MultiPrecisionMath.equals(this.tmp11, this.field.getMontOne())) {
                Utils.copy(this.field.getMontOne(), r.getX());
                Utils.copy(this.field.getMontOne(), r.getY());
                Utils.copy(this.field.getOne(), r.getZ());
            } else {
                // tmp10 becomes R = y_q*Z^3 - Y. H and R both zero means equal points, where the
                // addition formula degenerates, so doubling takes over; doublePoint touches only
                // tmp5-tmp8 and leaves this method's tmp9-tmp12 intact.
                this.field.subMod(this.tmp10, p.getY(), this.tmp10);
                if (MultiPrecisionMath.equals(this.tmp9, this.field.getMontOne()) && MultiPrecisionMath.equals(this.tmp10, this.field.getMontOne())) {
                    this.doublePoint(p, r);
                } else {
                    // With tmp11 = H^2, tmp12 = H^3 and tmp11 then X*H^2: X3 = R^2 - H^3 -
                    // 2*X*H^2, Y3 = R*(X*H^2 - X3) - Y*H^3, Z3 = Z*H. Each input coordinate is
                    // read before the matching r coordinate is written, so r may be p.
                    this.field.square(this.tmp9, this.tmp11);
                    this.field.multiplyMod(this.tmp9, this.tmp11, this.tmp12);
                    this.field.multiplyMod(p.getX(), this.tmp11, this.tmp11);
                    this.field.square(this.tmp10, r.getX());
                    this.field.subMod(r.getX(), this.tmp12, r.getX());
                    this.field.multiplyMod(this.tmp12, p.getY(), r.getY());
                    this.field.addMod(this.tmp11, this.tmp11, this.tmp12);
                    this.field.subMod(r.getX(), this.tmp12, r.getX());
                    this.field.subMod(this.tmp11, r.getX(), this.tmp12);
                    this.field.multiplyMod(this.tmp10, this.tmp12, this.tmp12);
                    this.field.subMod(this.tmp12, r.getY(), r.getY());
                    this.field.multiplyMod(p.getZ(), this.tmp9, r.getZ());
                }
            }
        }
    }

    /**
     * Divides out Z in place, giving X/Z^2 and Y/Z^3 from one inversion and leaving Z as getOne;
     * the infinity triple only gets its Z reset.
     */
    private void toAffine(CurvePoint p) {
        if (p.equals(this.infinityPoint)) {
            Utils.copy(this.field.getOne(), p.getZ());
        } else {
            this.field.modInverse(p.getZ(), this.tmp13);
            this.field.multiplyMod(p.getY(), this.tmp13, p.getY());
            this.field.square(this.tmp13, this.tmp13);
            this.field.multiplyMod(p.getX(), this.tmp13, p.getX());
            this.field.multiplyMod(p.getY(), this.tmp13, p.getY());
            Utils.copy(this.field.getOne(), p.getZ());
        }
    }

    // Converts l points starting at off to affine form with a single inversion (Montgomery's trick).
    private void batchInvert(CurvePoint[] points, int off, int l, int[][] tmp) {
        // Builds prefix products tmp[i] = Z_0*...*Z_i, inverts the full product once, then peels
        // off one factor per step going backward. For l = 3: tmp = [Z0, Z0Z1, Z0Z1Z2] and I =
        // 1/(Z0Z1Z2); p=2 gives tmp[2] = 1/Z2 and I = 1/(Z0Z1); p=1 gives tmp[1] = 1/Z1 and I =
        // 1/Z0, which is copied to tmp[0]. Needs l >= 1, at least l rows in tmp, and every Z
        // invertible.
        Utils.copy(points[off].getZ(), tmp[0]);

        int p;
        for (p = 1; p < l; ++p) {
            this.field.multiplyMod(points[p + off].getZ(), tmp[p - 1], tmp[p]);
        }

        this.field.modInverse(tmp[l - 1], this.tmp14);

        for (p = l - 1; p > 0; --p) {
            this.field.multiplyMod(this.tmp14, tmp[p - 1], tmp[p]);
            this.field.multiplyMod(this.tmp14, points[p + off].getZ(), this.tmp14);
        }

        Utils.copy(this.tmp14, tmp[0]);

        // Same scaling as toAffine for each point, reusing tmp[p] first as 1/Z and then as 1/Z^2.
        for (p = 0; p < l; ++p) {
            this.field.multiplyMod(points[p + off].getY(), tmp[p], points[p + off].getY());
            this.field.square(tmp[p], tmp[p]);
            this.field.multiplyMod(points[p + off].getX(), tmp[p], points[p + off].getX());
            this.field.multiplyMod(points[p + off].getY(), tmp[p], points[p + off].getY());
            Utils.copy(this.field.getOne(), points[p + off].getZ());
        }
    }

    /**
     * Computes k*p, with the result written to r in affine, non-Montgomery coordinates.
     */
    public final void multiply(CurvePoint p, int[] k, CurvePoint r) {
        this.multiplySum(p, k, null, null, r);
    }

    public final void multiplySum(CurvePoint p, int[] k, CurvePoint q, int[] k2, CurvePoint r) {
        // Computes k*p + k2*q, where either point may be null; input coordinates are plain affine
        // values and are converted to Montgomery form as needed.
        int fieldBitLen = MultiPrecisionMath.bitLength(this.field.getModulus());
        int topIndex1 = 0;
        int topIndex2 = 0;
        MultiPrecisionMath nat = this.field.getNatOps();

        CurvePoint[] precomp;
        CurvePoint[] precomp2 = null;

        if (p != null) {
            precomp = p.getPrecomputed();
        } else {
            precomp = null;
        }

        if (q != null) {
            precomp2 = q.getPrecomputed();
        }

        // Signed-digit path: the loop starts at position bitLength(k), one above the top bit, to
        // reach the possible extra digit. precompA is rebuilt only when p differs from its cached
        // first entry, so repeated calls with the same p skip the table work; precompB is always
        // rebuilt.
        if (p != null && precomp == null) {
            nat.toSignedDigits(k, 5, this.wnafDigits1);
            topIndex1 = MultiPrecisionMath.bitLength(k);
            this.field.toMontgomery(p.getX(), this.scratchA.getX());
            this.field.toMontgomery(p.getY(), this.scratchA.getY());
            if (!this.scratchA.equals(this.precompA[0])) {
                this.buildPrecomp(p, this.precompA);
            }
        }

        if (q != null && precomp2 == null) {
            this.field.getNatOps().toSignedDigits(k2, 5, this.wnafDigits2);
            topIndex2 = MultiPrecisionMath.bitLength(k2);
            this.buildPrecomp(q, this.precompB);
        }

        int split1 = 0;
        int split2 = 0;
        int w1 = 0;
        int w2 = 0;
        // Comb path: a table of 2^w entries gives w = bitLengthOfInt(length) - 1, and the scalar
        // is cut into w columns of split bits. For a 256-bit modulus and 16 entries, w = 4 and
        // split = 64, so the loop runs positions 63 down to 0.
        if (p != null && precomp != null) {
            w1 = MultiPrecisionMath.bitLengthOfInt(precomp.length) - 1;
            split1 = (fieldBitLen + w1 - 1) / w1;
            topIndex1 = split1 - 1;
        }

        if (q != null && precomp2 != null) {
            w2 = MultiPrecisionMath.bitLengthOfInt(precomp2.length) - 1;
            split2 = (fieldBitLen + w2 - 1) / w2;
            topIndex2 = split2 - 1;
        }

        // Both scalars share one doubling chain, so the loop starts at the larger top position; r
        // starts as the infinity triple.
        int topIndex = topIndex1 > topIndex2 ? topIndex1 : topIndex2;
        Utils.copy(this.field.getMontOne(), r.getX());
        Utils.copy(this.field.getMontOne(), r.getY());
        Utils.copy(this.field.getOne(), r.getZ());

        for (int i = topIndex; i >= 0; --i) {
            // Left-to-right double-and-add: each step doubles r, then adds the digit or comb entry
            // for position i of each scalar.
            this.doublePoint(r, r);
            if (p != null) {
                this.addWindowed(r, k, precomp, split1, w1, this.wnafDigits1, this.precompA, i);
            }

            if (q != null) {
                this.addWindowed(r, k2, precomp2, split2, w2, this.wnafDigits2, this.precompB, i);
            }
        }

        // The result leaves Montgomery form in all three coordinates, Z included.
        this.toAffine(r);
        this.field.fromMontgomery(r.getX(), r.getX());
        this.field.fromMontgomery(r.getY(), r.getY());
        this.field.fromMontgomery(r.getZ(), r.getZ());
        // The digit arrays and the temporaries used by the arithmetic are passed to Utils.clean
        // before returning.
        Utils.clean(this.wnafDigits1);
        Utils.clean(this.wnafDigits2);
        Utils.clean(this.tmp5);
        Utils.clean(this.tmp6);
        Utils.clean(this.tmp7);
        Utils.clean(this.tmp8);
        Utils.clean(this.tmp9);
        Utils.clean(this.tmp10);
        Utils.clean(this.tmp11);
        Utils.clean(this.tmp12);
        Utils.clean(this.tmp13);
        Utils.clean(this.tmp14);
    }

    // With a fixed-point table, gathers one bit from each of the w scalar columns as the table index;
    // otherwise adds the signed-digit entry for position i.
    private void addWindowed(CurvePoint p, int[] k, CurvePoint[] precomp, int split, int w, int[] digits, CurvePoint[] precompTable, int i) {
        // Comb case: only positions below split contribute. Bit i + c*split of k becomes bit c of
        // the index, so precomp[index] is the sum of 2^(c*split)*P over the set columns. With w =
        // 4, split = 64 and i = 5, bits 197, 133, 69 and 5 form the index from high to low. Index
        // 0 is the infinity entry, which addPoint turns into a copy.
        if (precomp != null) {
            if (i < split) {
                int index = 0;
                int top = k.length - 1;

                int j;
                // Skips columns whose limb lies beyond the scalar's length, since they only add
                // leading zeros; k's last limb is the least significant.
                for (j = i + ((w - 1) * split); (j >>> 5) > top; j -= split) {
                    ;
                }

                while (j >= 0) {
                    // The int shift uses only j's low 5 bits, which picks bit j % 32 of limb j >>>
                    // 5.
                    index = (index << 1) | (k[top - (j >>> 5)] >>> j & 1);
                    j -= split;
                }

                this.addPoint(p, precomp[index], 1, p);
            }
        } else if (digits[i] > 0) {
            this.addPoint(p, precompTable[(digits[i] - 1) >> 1], 1, p);
        } else if (digits[i] < 0) {
            this.addPoint(p, precompTable[(-digits[i] - 1) >> 1], -1, p);
        }

    }

    // Fills precomp with the odd multiples P, 3P, ..., 15P in affine form.
    private CurvePoint[] buildPrecomp(CurvePoint p, CurvePoint[] precomp) {
        // P is copied to precomp[0] in affine form, and 2P is made affine in scratchB because
        // addPoint reads its second operand as affine. Each next entry adds 2P, giving (2i+1)P,
        // and the seven Jacobian results are converted to affine together with one inversion,
        // using the precompTable field as scratch.
        this.field.toMontgomery(p.getX(), this.scratchB.getX());
        this.field.toMontgomery(p.getY(), this.scratchB.getY());
        Utils.copy(this.field.getOne(), this.scratchB.getZ());
        Utils.copy(this.scratchB.getX(), precomp[0].getX());
        Utils.copy(this.scratchB.getY(), precomp[0].getY());
        Utils.copy(this.scratchB.getZ(), precomp[0].getZ());
        this.doublePoint(this.scratchB, this.scratchB);
        this.toAffine(this.scratchB);

        for (int i = 1; i < 8; ++i) {
            this.addPoint(precomp[i - 1], this.scratchB, 1, precomp[i]);
        }

        this.batchInvert(precomp, 1, 7, this.precompTable);
        return precomp;
    }

    public final CurvePoint[] precomputeWindows(CurvePoint p, int w) {
        // Builds a comb table of 2^w affine Montgomery-form entries for a fixed point. Entry index
        // holds the sum of 2^(c*split)*P over the set bits c of index, which is what addWindowed
        // looks up. w must be at least 2 so both batch inversions get non-empty ranges.
        CurvePoint[] points = new CurvePoint[w - 1];
        CurvePoint[] precomp = new CurvePoint[1 << w];
        int fieldBitLen = MultiPrecisionMath.bitLength(this.field.getModulus());
        int split = (fieldBitLen + w - 1) / w;
        precomp[0] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        precomp[1] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        this.field.toMontgomery(p.getX(), precomp[1].getX());
        this.field.toMontgomery(p.getY(), precomp[1].getY());
        CurvePoint temp = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        Utils.copy(precomp[1].getX(), temp.getX());
        Utils.copy(precomp[1].getY(), temp.getY());

        int i;
        int j;
        // points[i] = 2^((i+1)*split)*P, reached by split more doublings per step and made affine
        // together below.
        for (i = 0; i < w - 1; ++i) {
            for (j = 0; j < split; ++j) {
                this.doublePoint(temp, temp);
            }

            points[i] = new CurvePoint(temp.getX(), temp.getY(), temp.getZ());
        }

        int[][] tempTable = new int[points.length][this.fieldBits];
        this.batchInvert(points, 0, points.length, tempTable);

        // Fills entries in index order as precomp[j | k] = precomp[k] + 2^(i*split)*P, with j =
        // 2^i. With w = 4, precomp[5] = precomp[1] + 2^(2*split)*P, covering columns 0 and 2 of
        // index 0101. Because precomp[0] is infinity, precomp[j] becomes a copy of the base.
        for (i = 1; i < w; ++i) {
            j = 1 << i;
            CurvePoint base = points[i - 1];

            for (int k = 0; k < j; ++k) {
                precomp[j | k] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
                this.addPoint(precomp[k], base, 1, precomp[j | k]);
            }
        }

        // Entries 0 and 1 are already affine, so only entries from index 2 are inverted.
        tempTable = new int[precomp.length - 2][this.fieldBits];
        this.batchInvert(precomp, 2, precomp.length - 2, tempTable);
        return precomp;
    }

    public final byte[] encodePrecomp(CurvePoint[] precomp) {
        // Writes entries 1 to pl - 1 as X then Y, each bytesLen bytes, in their stored
        // representation; the infinity entry 0 is left out. For a 256-bit modulus and 16 entries
        // that is 32 * 30 = 960 bytes.
        int bytesLen = (MultiPrecisionMath.bitLength(this.field.getModulus()) + 7) >>> 3;
        int pl = precomp.length;
        byte[] ret = new byte[bytesLen * ((pl << 1) - 2)];
        int j = 0;

        for (int i = 1; i < pl; ++i) {
            CurvePoint point = precomp[i];
            System.arraycopy(Utils.toByteArray(point.getX(), bytesLen), 0, ret, j, bytesLen);
            j += bytesLen;
            System.arraycopy(Utils.toByteArray(point.getY(), bytesLen), 0, ret, j, bytesLen);
            j += bytesLen;
        }

        return ret;
    }

    public final CurvePoint[] decodePrecomp(byte[] data) {
        int l = MultiPrecisionMath.bitLength(this.field.getModulus());
        int s = (l + 7) >>> 3;
        // Recovers w from the coordinate count: 2*(2^w - 1) coordinates plus 2 is 2^(w+1), whose
        // bit length minus 2 is w. For 960 bytes and s = 32: 30 + 2 = 32, bit length 6, so w = 4.
        int w = MultiPrecisionMath.bitLengthOfInt((data.length / s) + 2) - 2;
        // The length must also be a multiple of 2 * s bytes, and w is limited to 2..21.
        if ((data.length % (2 * s)) == 0 && w >= 2 && w <= 21) {
            int pl = 1 << w;
            int offset = 0;
            CurvePoint[] precomp = new CurvePoint[pl];
            byte[] bufferX = new byte[s];
            byte[] bufferY = new byte[s];
            // Entry 0 is the shared infinity object and every other Z is getOne. Coordinates are
            // taken as stored, without toMontgomery, so output from encodePrecomp reads back in
            // the same representation.
            precomp[0] = this.infinityPoint;

            for (int i = 1; i < pl; ++i) {
                System.arraycopy(data, offset, bufferX, 0, s);
                int[] x = Utils.fromByteArray(bufferX, this.fieldBits);
                offset += s;
                System.arraycopy(data, offset, bufferY, 0, s);
                int[] y = Utils.fromByteArray(bufferY, this.fieldBits);
                offset += s;
                precomp[i] = new CurvePoint(x, y, this.field.getOne());
            }

            return precomp;
        } else {
            throw new IllegalArgumentException("illegal size of precomputations");
        }
    }

    final CurvePoint[] scaleAll(CurvePoint[] points, int[] z) {
        // Returns one point per entry after the first, with result index i coming from points[i +
        // 1]. X and Y are taken out of Montgomery form and each is multiplied by z through
        // multiplyAndReduce of a MontgomeryField built from the same modulus.
        int pl = points.length - 1;
        MontgomeryField tempField = new MontgomeryField(this.field.getModulus());
        CurvePoint[] temps = new CurvePoint[pl];

        for (int i = 0; i < pl; ++i) {
            temps[i] = new CurvePoint(this.field.getMontOne(), this.field.getMontOne(), this.field.getOne());
        }

        for (int i = 0; i < pl; ++i) {
            this.field.fromMontgomery(points[i + 1].getX(), temps[i].getX());
            this.field.fromMontgomery(points[i + 1].getY(), temps[i].getY());
            tempField.multiplyAndReduce(temps[i].getX(), z, temps[i].getX());
            tempField.multiplyAndReduce(temps[i].getY(), z, temps[i].getY());
        }

        return temps;
    }
}
