/*
 * Computes k·P and k1·P + k2·Q on a binary curve y² + xy = x³ + a·x² + b, with all field
 * arithmetic delegated to GF2mField. Points are held projectively with x = X/Z and y = Y/Z², as
 * normalizePoint shows, and X = Y = 0 stands for the neutral point. doublePoint and addPoints
 * implement doubling and mixed addition in these coordinates. multiplyAndAdd runs one
 * double-and-add loop over both scalars. At each position a point's digit comes either from an
 * odd-multiple table built by precompute or from a comb lookup in the point's own multiples.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.token.melrinia.integra.BigIntArrays;

/**
 * Scalar multiplication on a curve given by BinaryCurve, using reusable scratch buffers; an
 * instance is not safe for concurrent calls because every method writes into shared fields.
 */
final class EllipticCurveMultiplier {
    private final GF2mField arithmetic;
    private final ProjectivePoint neutralPoint;
    private final int wordCount;
    /**
     * The curve's a coefficient; every formula adds its a-term only when this is 1, so any other
     * value behaves as a = 0.
     */
    private final int curveType;
    /**
     * Words of the curve coefficient from getBWords; isOnCurve adds it as the constant term and
     * doublePoint multiplies it into Z⁴.
     */
    private final long[] modulus;
    /**
     * Working buffers of wordCount words each. isOnCurve uses 1–2, doublePoint 3–4, addPoints 5–7,
     * normalizePoint 8 and precompute 9, so the doubling that addPoints calls does not overwrite
     * addPoints' own values.
     */
    private final long[] scratch1;
    private final long[] scratch2;
    private final long[] scratch3;
    private final long[] scratch4;
    private final long[] scratch5;
    private final long[] scratch6;
    private final long[] scratch7;
    private final long[] scratch8;
    private final long[] scratch9;
    /**
     * Signed digits from recodeDigits, indexed by bit position, with one slot more than the
     * 64·wordCount bits the field words hold.
     */
    private final int[] naf1;
    private final int[] naf2;
    /**
     * After precompute, table[k] holds (2k+1)·P, so the entries are P, 3P, …, 15P.
     */
    private final ProjectivePoint[] table1;
    private final ProjectivePoint[] table2;
    /**
     * Running products of Z coordinates for the shared inversion in precompute; rows correspond to
     * table entries 1 to 7.
     */
    private long[][] precomputed;
    /**
     * Holds 2P during precompute, normalized so it can be passed as the second operand of
     * addPoints.
     */
    private final ProjectivePoint tempPoint;

    public EllipticCurveMultiplier(BinaryCurve curve) {
        this.arithmetic = new GF2mField(curve);
        this.wordCount = this.arithmetic.getWordCount();
        this.curveType = curve.getA();
        this.modulus = curve.getBWords();
        this.scratch1 = new long[this.wordCount];
        this.scratch2 = new long[this.wordCount];
        this.scratch3 = new long[this.wordCount];
        this.scratch4 = new long[this.wordCount];
        this.scratch5 = new long[this.wordCount];
        this.scratch6 = new long[this.wordCount];
        this.scratch7 = new long[this.wordCount];
        this.scratch8 = new long[this.wordCount];
        this.scratch9 = new long[this.wordCount];
        this.naf1 = new int[64 * this.wordCount + 1];
        this.naf2 = new int[64 * this.wordCount + 1];
        this.neutralPoint = new ProjectivePoint(this.arithmetic.getZero(), this.arithmetic.getZero());
        this.tempPoint = new ProjectivePoint(this.arithmetic.getZero(), this.arithmetic.getZero());
        this.precomputed = new long[7][this.wordCount];
        this.table1 = new ProjectivePoint[8];
        this.table2 = new ProjectivePoint[8];
        // Each slot gets its own point objects, because precompute and addPoints write into them
        // in place.
        int index = this.table1.length - 1;

        while(index >= 0) {
            this.table1[index] = new ProjectivePoint(this.arithmetic.getZero(), this.arithmetic.getZero());
            this.table2[index] = new ProjectivePoint(this.arithmetic.getZero(), this.arithmetic.getZero());
            --index;
        }

    }

    public final GF2mField getArithmetic() {
        return this.arithmetic;
    }

    public final int getWordCount() {
        return this.wordCount;
    }

    public final ProjectivePoint getNeutralPoint() {
        return this.neutralPoint;
    }

    /**
     * Tests (x + y)·y + a·x² + x³ + b = 0, which in characteristic two is y² + xy = x³ + a·x² + b.
     * Only X and Y are read, so the point must already have Z = 1.
     */
    public final boolean isOnCurve(ProjectivePoint point) {
        GF2mField.add(point.getXCoord(), point.getYCoord(), this.scratch1);
        this.arithmetic.multiply(this.scratch1, point.getYCoord(), this.scratch1);
        this.arithmetic.square(point.getXCoord(), this.scratch2);
        if (this.curveType == 1) {
            GF2mField.add(this.scratch1, this.scratch2, this.scratch1);
        }

        this.arithmetic.multiply(point.getXCoord(), this.scratch2, this.scratch2);
        GF2mField.add(this.scratch1, this.scratch2, this.scratch1);
        GF2mField.add(this.scratch1, this.modulus, this.scratch1);
        return BigIntArrays.equalValues(this.scratch1, this.arithmetic.getZero());
    }

    /**
     * Doubles source into result: Z3 = X²Z², X3 = X⁴ + b·Z⁴, Y3 = b·Z⁴·Z3 + X3·(Y² + b·Z⁴ + a·Z3).
     * source and result may be the same object, because each input coordinate is read before the
     * matching output coordinate is written.
     */
    private void doublePoint(ProjectivePoint source, ProjectivePoint result) {
        // The neutral point and a point with x = 0, which is its own negative, both double to the
        // neutral point. Only X and Y are zeroed; Z is kept.
        if (BigIntArrays.equalValues(source.getXCoord(), this.arithmetic.getZero())) {
            BigIntArrays.copyAligned(this.arithmetic.getZero(), result.getXCoord());
            BigIntArrays.copyAligned(this.arithmetic.getZero(), result.getYCoord());
        } else {
            this.arithmetic.square(source.getXCoord(), this.scratch3);
            this.arithmetic.square(source.getZCoord(), result.getZCoord());
            this.arithmetic.square(result.getZCoord(), this.scratch4);
            this.arithmetic.multiply(this.scratch4, this.modulus, this.scratch4);
            this.arithmetic.multiply(this.scratch3, result.getZCoord(), result.getZCoord());
            this.arithmetic.square(this.scratch3, this.scratch3);
            GF2mField.add(this.scratch3, this.scratch4, result.getXCoord());
            this.arithmetic.square(source.getYCoord(), this.scratch3);
            GF2mField.add(this.scratch3, this.scratch4, this.scratch3);
            if (this.curveType == 1) {
                GF2mField.add(this.scratch3, result.getZCoord(), this.scratch3);
            }

            this.arithmetic.multiply(result.getXCoord(), this.scratch3, this.scratch3);
            this.arithmetic.multiply(result.getZCoord(), this.scratch4, result.getYCoord());
            GF2mField.add(result.getYCoord(), this.scratch3, result.getYCoord());
        }
    }

    /**
     * Adds second to first, negating second when sign is −1. The general branch reads only X and Y
     * of second, so second must have Z = 1. first may be projective and may be the same object as
     * result.
     */
    private void addPoints(ProjectivePoint first, ProjectivePoint second, int sign, ProjectivePoint result) {
        if (BigIntArrays.equalValues(second.getXCoord(), this.arithmetic.getZero()) && BigIntArrays.equalValues(second.getYCoord(), this.arithmetic.getZero())) {
            BigIntArrays.copyAligned(first.getXCoord(), result.getXCoord());
            BigIntArrays.copyAligned(first.getYCoord(), result.getYCoord());
            BigIntArrays.copyAligned(first.getZCoord(), result.getZCoord());
        } else if (BigIntArrays.equalValues(first.getXCoord(), this.arithmetic.getZero()) && BigIntArrays.equalValues(first.getYCoord(), this.arithmetic.getZero())) {
            BigIntArrays.copyAligned(second.getXCoord(), result.getXCoord());
            BigIntArrays.copyAligned(second.getZCoord(), result.getZCoord());
            if (sign == -1) {
                GF2mField.add(second.getXCoord(), second.getYCoord(), result.getYCoord());
            } else {
                BigIntArrays.copyAligned(second.getYCoord(), result.getYCoord());
            }
        } else {
            // scratch5 becomes A = Y2·Z1² + Y1 and scratch6 becomes B = X2·Z1 + X1, with Y2 taken
            // from the signed second point. A = B = 0 means the points are equal, and B = 0 alone
            // means they are negatives.
            this.arithmetic.square(first.getZCoord(), this.scratch5);
            if (sign == -1) {
                GF2mField.add(second.getXCoord(), second.getYCoord(), this.scratch6);
                this.arithmetic.multiply(this.scratch6, this.scratch5, this.scratch5);
            } else {
                this.arithmetic.multiply(second.getYCoord(), this.scratch5, this.scratch5);
            }

            GF2mField.add(this.scratch5, first.getYCoord(), this.scratch5);
            this.arithmetic.multiply(second.getXCoord(), first.getZCoord(), this.scratch6);
            GF2mField.add(this.scratch6, first.getXCoord(), this.scratch6);
            if (BigIntArrays.equalValues(this.scratch5, this.arithmetic.getZero()) && BigIntArrays.equalValues(this.scratch6, this.arithmetic.getZero())) {
                this.doublePoint(first, result);
            } else if (BigIntArrays.equalValues(this.scratch6, this.arithmetic.getZero())) {
                // P + (−P) gives the neutral point: X and Y are zeroed and Z is left as it was.
                BigIntArrays.copyAligned(this.arithmetic.getZero(), result.getXCoord());
                BigIntArrays.copyAligned(this.arithmetic.getZero(), result.getYCoord());
            } else {
                // C = B·Z1, Z3 = C², X3 = A² + C·(A + B² + a·C).
                this.arithmetic.multiply(this.scratch6, first.getZCoord(), this.scratch7);
                this.arithmetic.square(this.scratch7, result.getZCoord());
                this.arithmetic.square(this.scratch6, this.scratch6);
                GF2mField.add(this.scratch5, this.scratch6, this.scratch6);
                if (this.curveType == 1) {
                    GF2mField.add(this.scratch6, this.scratch7, this.scratch6);
                }

                this.arithmetic.multiply(this.scratch7, this.scratch6, this.scratch6);
                this.arithmetic.square(this.scratch5, result.getXCoord());
                GF2mField.add(result.getXCoord(), this.scratch6, result.getXCoord());
                // scratch6 gets X2 plus the signed Y2. For sign 1 that is X2 + Y2; for −1 it is X2
                // + (X2 + Y2) = Y2, since x + x = 0.
                if (sign == 1) {
                    GF2mField.add(second.getXCoord(), second.getYCoord(), this.scratch6);
                } else {
                    BigIntArrays.copyAligned(second.getYCoord(), this.scratch6);
                }

                // Y3 = (X2 + Y2)·Z3² + (C·A + Z3)·(X2·Z3 + X3), with Y2 signed as above; first's Z
                // is no longer read, so result may alias first.
                this.arithmetic.square(result.getZCoord(), result.getYCoord());
                this.arithmetic.multiply(this.scratch6, result.getYCoord(), result.getYCoord());
                this.arithmetic.multiply(second.getXCoord(), result.getZCoord(), this.scratch6);
                GF2mField.add(this.scratch6, result.getXCoord(), this.scratch6);
                this.arithmetic.multiply(this.scratch7, this.scratch5, this.scratch5);
                GF2mField.add(this.scratch5, result.getZCoord(), this.scratch5);
                this.arithmetic.multiply(this.scratch5, this.scratch6, this.scratch5);
                GF2mField.add(this.scratch5, result.getYCoord(), result.getYCoord());
            }
        }
    }

    /**
     * Brings a point to Z = 1 by X ← X·Z⁻¹ and Y ← Y·Z⁻², using one inversion and three products.
     * A point equal to neutralPoint skips the inversion and only gets Z set to one.
     */
    private void normalizePoint(ProjectivePoint point) {
        if (point.equals(this.neutralPoint)) {
            BigIntArrays.copyAligned(this.arithmetic.getOne(), point.getZCoord());
        } else {
            this.arithmetic.invert(point.getZCoord(), this.scratch8);
            this.arithmetic.multiply(point.getXCoord(), this.scratch8, point.getXCoord());
            this.arithmetic.square(this.scratch8, this.scratch8);
            this.arithmetic.multiply(point.getYCoord(), this.scratch8, point.getYCoord());
            BigIntArrays.copyAligned(this.arithmetic.getOne(), point.getZCoord());
        }
    }

    /**
     * Single-point case: the second term is passed as null and left out.
     */
    public final void multiply(ProjectivePoint point, int[] scalar, ProjectivePoint result) {
        this.multiplyAndAdd(point, scalar, null, null, result);
    }

    /**
     * Writes firstScalar·first + secondScalar·second into result with Z = 1. Either point may be
     * null to drop its term. Scalars are int words, most significant word first, as
     * addWindowedDigit reads them.
     */
    public final void multiplyAndAdd(ProjectivePoint first, int[] firstScalar, ProjectivePoint second, int[] secondScalar, ProjectivePoint result) {
        int bitLength = this.arithmetic.getExponents()[0];
        int firstTop = 0;
        int secondTop = 0;
        ProjectivePoint[] firstMultiples = null;
        ProjectivePoint[] secondMultiples = null;
        if (first != null) {
            firstMultiples = first.getMultiples();
        }

        if (second != null) {
            secondMultiples = second.getMultiples();
        }

        int firstSteps = 0;
        int secondSteps = 0;
        // A point without multiples takes the signed-digit path: its scalar is recoded with width
        // 5 and an odd-multiple table is built. table1 keeps its contents between calls, so when
        // first equals table1[0] the earlier table is reused; table2 is always rebuilt.
        if (first != null && firstMultiples == null) {
            this.arithmetic.getScratch().recodeDigits(firstScalar, 5, this.naf1);
            firstTop = IntModMath.bitLength(firstScalar);
            if (!first.equals(this.table1[0])) {
                this.precompute(first, this.table1);
            }
        }

        if (second != null && secondMultiples == null) {
            this.arithmetic.getScratch().recodeDigits(secondScalar, 5, this.naf2);
            secondTop = IntModMath.bitLength(secondScalar);
            this.precompute(second, this.table2);
        }

        int firstWindow = 0;
        int secondWindow = 0;
        // A point with multiples takes the comb path, with steps = ⌈bitLength / window⌉. For
        // example, window 4 and bitLength 257 give steps = 260 / 4 = 65 and a top position of 64.
        if (first != null && firstMultiples != null) {
            firstWindow = IntModMath.bitLengthOfWord(firstMultiples.length) - 1;
            firstSteps = (bitLength + firstWindow - 1) / firstWindow;
            firstTop = firstSteps - 1;
        }

        if (second != null && secondMultiples != null) {
            secondWindow = IntModMath.bitLengthOfWord(secondMultiples.length) - 1;
            secondSteps = (bitLength + secondWindow - 1) / secondWindow;
            secondTop = secondSteps - 1;
        }

        // The loop starts at the higher of the two top positions. Each step doubles result once
        // and then adds each scalar's digit for that position, so one chain of doublings serves
        // both terms.
        int position = firstTop > secondTop ? firstTop : secondTop;
        // result starts as the neutral point (0, 0, 1).
        BigIntArrays.copyAligned(this.arithmetic.getZero(), result.getXCoord());
        BigIntArrays.copyAligned(this.arithmetic.getZero(), result.getYCoord());
        BigIntArrays.copyAligned(this.arithmetic.getOne(), result.getZCoord());

        while(position >= 0) {
            this.doublePoint(result, result);
            if (first != null) {
                this.addWindowedDigit(result, firstScalar, firstMultiples, firstSteps, firstWindow, this.naf1, this.table1, position);
            }

            if (second != null) {
                this.addWindowedDigit(result, secondScalar, secondMultiples, secondSteps, secondWindow, this.naf2, this.table2, position);
            }

            --position;
        }

        // The digit arrays and scratch3 to scratch9 are cleared after normalizing; table1 is not,
        // which the reuse check above depends on.
        this.normalizePoint(result);
        Asn1Codec.clearInts(this.naf1);
        Asn1Codec.clearInts(this.naf2);
        Asn1Codec.clearLongs(this.scratch3);
        Asn1Codec.clearLongs(this.scratch4);
        Asn1Codec.clearLongs(this.scratch5);
        Asn1Codec.clearLongs(this.scratch6);
        Asn1Codec.clearLongs(this.scratch7);
        Asn1Codec.clearLongs(this.scratch8);
        Asn1Codec.clearLongs(this.scratch9);
    }

    /**
     * Fills table with P, 3P, …, 15P: tempPoint gets 2P, and each entry is the previous one plus
     * 2P. Only X and Y of point are copied, so point is taken as already having Z = 1.
     */
    private void precompute(ProjectivePoint point, ProjectivePoint[] table) {
        BigIntArrays.copyAligned(point.getXCoord(), this.tempPoint.getXCoord());
        BigIntArrays.copyAligned(point.getYCoord(), this.tempPoint.getYCoord());
        // 2P is normalized before the loop because addPoints reads only X and Y of its second
        // argument.
        this.doublePoint(this.tempPoint, this.tempPoint);
        this.normalizePoint(this.tempPoint);
        BigIntArrays.copyAligned(point.getXCoord(), table[0].getXCoord());
        BigIntArrays.copyAligned(point.getYCoord(), table[0].getYCoord());

        // table[k] = table[k - 1] + 2P, so the table holds the odd multiples of P
        for(int index = 1; index < 8; ++index) {
            this.addPoints(table[index - 1], this.tempPoint, 1, table[index]);
        }

        // normalizes table[1..7] with a single shared inversion of the Z coordinates
        long[][] products = this.precomputed;
        long[] inverse = this.scratch9;
        ProjectivePoint[] points = table;
        EllipticCurveMultiplier multiplier = this;

        // Montgomery's trick: products[i] is the product of the Z values of points[1..i+1], the
        // full product is inverted once, and a backward sweep peels off one factor per step. With
        // three points: products = Z1, Z1Z2, Z1Z2Z3, and inverse = 1/(Z1Z2Z3). Then products[2] =
        // inverse·Z1Z2 = 1/Z3 and inverse·Z3 = 1/(Z1Z2). Then products[1] = 1/Z2 and inverse·Z2 =
        // 1/Z1.
        BigIntArrays.copyAligned(points[1].getZCoord(), products[0]);

        int index;
        for(index = 1; index < 7; ++index) {
            multiplier.arithmetic.multiply(points[index + 1].getZCoord(), products[index - 1], products[index]);
        }

        multiplier.arithmetic.invert(products[6], inverse);

        for(index = 6; index > 0; --index) {
            multiplier.arithmetic.multiply(inverse, products[index - 1], products[index]);
            multiplier.arithmetic.multiply(inverse, points[index + 1].getZCoord(), inverse);
        }

        // After the sweep, inverse holds 1/Z of points[1], the one factor the loop does not peel
        // off.
        BigIntArrays.copyAligned(inverse, products[0]);

        // products[i] now holds 1/Z of points[i+1]: X takes it once and Y takes its square,
        // matching x = X/Z and y = Y/Z².
        for(index = 0; index < 7; ++index) {
            multiplier.arithmetic.multiply(points[index + 1].getXCoord(), products[index], points[index + 1].getXCoord());
            multiplier.arithmetic.square(products[index], products[index]);
            multiplier.arithmetic.multiply(points[index + 1].getYCoord(), products[index], points[index + 1].getYCoord());
            BigIntArrays.copyAligned(multiplier.arithmetic.getOne(), points[index + 1].getZCoord());
        }

    }

    /**
     * Adds one scalar's contribution at one position. On the comb path this is a lookup in
     * multiples, done only for positions below steps. On the signed-digit path it is an add or
     * subtract from table, with nothing added for a zero digit.
     */
    private void addWindowedDigit(ProjectivePoint result, int[] scalar, ProjectivePoint[] multiples, int steps, int window, int[] naf, ProjectivePoint[] table, int position) {
        if (multiples != null) {
            if (position < steps) {
                // gathers the scalar bits position, position + steps, ... into one table index
                int digit = 0;
                int lastWord = scalar.length - 1;
                int bit;

                // Starts at the group's highest bit, position + steps·(window − 1), and moves down
                // past bits that lie beyond the scalar's words. These count as leading zeros, so
                // skipping them leaves digit unchanged.
                for(bit = position + steps * (window - 1); bit >>> 5 > lastWord; bit -= steps) {
                }

                // Bits are taken from high to low, and word >>> bit uses only bit mod 32 under
                // Java's shift rules. Example: steps 65, window 4 and position 3 read bits 198,
                // 133, 68 and 3, giving digit = b198·8 + b133·4 + b68·2 + b3.
                while(bit >= 0) {
                    int word = scalar[lastWord - (bit >>> 5)];
                    int value = word >>> bit & 1;
                    digit = digit << 1 | value;
                    bit -= steps;
                }

                this.addPoints(result, multiples[digit], 1, result);
            }

        } else {
            // A digit d selects table[(|d| − 1) >> 1] = |d|·P. For example, 5 selects table[2] =
            // 5P, and −7 selects table[3] = 7P, added with sign −1; this covers odd digits up to
            // 15 in size.
            if (naf[position] > 0) {
                this.addPoints(result, table[naf[position] - 1 >> 1], 1, result);
            } else if (naf[position] < 0) {
                this.addPoints(result, table[-naf[position] - 1 >> 1], -1, result);
            }

        }
    }
}
