/*
 * Computes k1·P + k2·Q on a binary-field elliptic curve by running both scalar multiplications in
 * one double-and-add loop over projective X, Y, Z points. At the end it converts the result to
 * affine form, with x = X/Z and y = Y/Z². Each input point takes one of two paths. A point whose
 * getTable returns a table, laid out as precompute builds it, is added comb-style from scalar bits
 * spaced div apart. Any other point gets a table of its odd multiples and a signed-digit expansion
 * of its scalar. All methods share the scratch buffers and tables held in fields, so an instance
 * can serve only one computation at a time.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.AffinePoint;

final class Dstu4145PointMultiplier {

    private final GF2mField field;
    private final AffinePoint infinity;
    /**
     * Number of 64-bit longs in one field element; every scratch buffer and table row has this
     * length.
     */
    private final int wordCount;
    /**
     * Only ever compared with 1: when it is 1 the formulas fold in one extra term, and any other
     * value leaves that term out.
     */
    private final int curveA;
    private final long[] curveB;
    /**
     * F and G are used only by isValidPoint.
     */
    private final long[] scratchF;

    private final long[] scratchG;
    private final long[] scratchH;
    private final long[] scratchI;
    private final long[] scratchJ;

    /**
     * M is used only by normalize, and N only by batchInvert as its running inverse.
     */
    private final long[] scratchK;
    private final long[] scratchL;
    private final long[] scratchM;
    private final long[] scratchN;
    /**
     * Signed digits of k1 and k2 for the non-table path; 64*wordCount+1 entries leave room for one
     * digit beyond the element's bit width.
     */
    private final int[] digitsP;
    private final int[] digitsQ;
    /**
     * Odd multiples P, 3P, ..., 15P of the last points passed to buildTable, kept affine so they
     * can be the second argument of addPoints.
     */
    private final AffinePoint[] tableP;
    private final AffinePoint[] tableQ;
    /**
     * Holds 2P while buildTable steps through the odd multiples.
     */
    private final AffinePoint tempPoint;
    /**
     * Seven rows, because buildTable batch-inverts only table entries 1 to 7.
     */
    private long[][] tableScratch;

    /**
     * Construct the Dstu4145PointMultiplier
     *
     * @param curve the curve used in the calculations
     */
    public Dstu4145PointMultiplier(BinaryEcCurve curve) {
        this.field = new GF2mField(curve);
        this.wordCount = field.getWordCount();
        this.curveA = curve.getCoefficientA();
        this.curveB = curve.getCoefficientBWords();
        scratchF = new long[wordCount];
        scratchG = new long[wordCount];
        scratchH = new long[wordCount];
        scratchI = new long[wordCount];
        scratchJ = new long[wordCount];
        scratchK = new long[wordCount];
        scratchL = new long[wordCount];
        scratchM = new long[wordCount];
        scratchN = new long[wordCount];
        digitsP = new int[64 * wordCount + 1];
        digitsQ = new int[64 * wordCount + 1];
        // X and Y both zero is how this class marks the point at infinity; addPoints and
        // doublePoint test for it.
        infinity = new AffinePoint(field.getZeroElement(), field.getZeroElement());
        tempPoint = new AffinePoint(field.getZeroElement(), field.getZeroElement());
        tableScratch = new long[7][wordCount];

        tableP = new AffinePoint[8];
        tableQ = new AffinePoint[8];
        for (int i = tableP.length - 1; i >= 0; --i) {
            tableP[i] = new AffinePoint(field.getZeroElement(), field.getZeroElement());
            tableQ[i] = new AffinePoint(field.getZeroElement(), field.getZeroElement());
        }
    }

    /**
     * @return the field
     */
    public final GF2mField getField() {
        return field;
    }

    /**
     * @return the wordCount
     */
    public final int getWordCount() {
        return wordCount;
    }

    /**
     * @return the infinity
     */
    public final AffinePoint getInfinity() {
        return infinity;
    }

    /**
     * Checks the correctness of given affine point.
     *
     * @param point the point.
     * @return true if affine point is correct otherwise false.
     */
    public final boolean isValidPoint(AffinePoint point) {
        // Only X and Y are read, so the point must already be affine; the coordinates and
        // coefficients are combined step by step, and the point passes only if the final value
        // equals the zero element.
        GF2mField.multiplyRaw(point.getX(), point.getY(), scratchF);
        field.multiply(scratchF, point.getY(), scratchF);
        field.square(point.getX(), scratchG);
        if (curveA == 1) {
            GF2mField.multiplyRaw(scratchF, scratchG, scratchF);
        }
        field.multiply(point.getX(), scratchG, scratchG);
        GF2mField.multiplyRaw(scratchF, scratchG, scratchF);
        GF2mField.multiplyRaw(scratchF, curveB, scratchF);
        if (BigIntArrays.equalValues(scratchF, field.getZeroElement())) {
            return true;
        }
        return false;
    }

    /**
     * Computes the point <code>out</code> = 2 * <code>point</code>
     */
    private void doublePoint(AffinePoint point, AffinePoint out) {
        // An X of zero yields the zero X and Y that mark infinity; out's Z is left unchanged.
        if (BigIntArrays.equalValues(point.getX(), field.getZeroElement())) {
            BigIntArrays.copyAligned(field.getZeroElement(), out.getX());
            BigIntArrays.copyAligned(field.getZeroElement(), out.getY());
            return;
        }
        // Each input coordinate is read before its slot in out is written (X here, Z on the next
        // line, Y before out's Y is set), which lets multiply pass the same point as input and
        // output.
        field.square(point.getX(), scratchH);
        field.square(point.getZ(), out.getZ());
        field.square(out.getZ(), scratchI);
        field.multiply(scratchI, curveB, scratchI);
        field.multiply(scratchH, out.getZ(), out.getZ());
        field.square(scratchH, scratchH);
        GF2mField.multiplyRaw(scratchH, scratchI, out.getX());
        field.square(point.getY(), scratchH);
        GF2mField.multiplyRaw(scratchH, scratchI, scratchH);
        if (curveA == 1) {
            GF2mField.multiplyRaw(scratchH, out.getZ(), scratchH);
        }
        field.multiply(out.getX(), scratchH, scratchH);
        field.multiply(out.getZ(), scratchI, out.getY());
        GF2mField.multiplyRaw(out.getY(), scratchH, out.getY());
    }

    /**
     * Computes the point <code>out</code> = <code>p</code> + sign* <code>q</code>
     *
     * @param sign 1 or -1.
     */
    private void addPoints(AffinePoint p, AffinePoint q, int sign, AffinePoint out) {
        // If q is infinity, the result is a copy of p, including its Z.
        if (BigIntArrays.equalValues(q.getX(), field.getZeroElement()) && BigIntArrays.equalValues(q.getY(), field.getZeroElement())) {
            BigIntArrays.copyAligned(p.getX(), out.getX());
            BigIntArrays.copyAligned(p.getY(), out.getY());
            BigIntArrays.copyAligned(p.getZ(), out.getZ());
            return;
        }
        // If p is infinity, the result is q; with sign -1, out's Y is formed from q's X combined
        // with q's Y.
        if (BigIntArrays.equalValues(p.getX(), field.getZeroElement()) && BigIntArrays.equalValues(p.getY(), field.getZeroElement())) {
            BigIntArrays.copyAligned(q.getX(), out.getX());
            BigIntArrays.copyAligned(q.getZ(), out.getZ());
            if (sign == -1) {
                GF2mField.multiplyRaw(q.getX(), q.getY(), out.getY());
            } else {
                BigIntArrays.copyAligned(q.getY(), out.getY());
            }
            return;
        }
        // From here on q's Z is never read, so q must be affine while p may be projective. Each
        // coordinate of p is read before out's matching slot is written, so out may be p itself.
        field.square(p.getZ(), scratchJ);
        if (sign == -1) {
            GF2mField.multiplyRaw(q.getX(), q.getY(), scratchK);
            field.multiply(scratchK, scratchJ, scratchJ);
        } else {
            field.multiply (q.getY(), scratchJ, scratchJ);
        }
        GF2mField.multiplyRaw(scratchJ, p.getY(), scratchJ);
        field.multiply(q.getX(), p.getZ(), scratchK);
        GF2mField.multiplyRaw(scratchK, p.getX(), scratchK);
        // When J and K are both zero, the work goes to doublePoint on p, which uses its own
        // scratch.
        if (BigIntArrays.equalValues(scratchJ, field.getZeroElement()) && BigIntArrays.equalValues(scratchK, field.getZeroElement())) {
            doublePoint(p, out);
            return;
        }
        // When only K is zero, X and Y are set to the infinity marker and out's Z keeps its old
        // value.
        if (BigIntArrays.equalValues(scratchK, field.getZeroElement())) {
            BigIntArrays.copyAligned(field.getZeroElement(), out.getX());
            BigIntArrays.copyAligned(field.getZeroElement(), out.getY());
            return;
        }
        field.multiply(scratchK, p.getZ(), scratchL);
        field.square(scratchL, out.getZ());
        field.square(scratchK, scratchK);
        GF2mField.multiplyRaw(scratchJ, scratchK, scratchK);
        if (curveA == 1) {
            GF2mField.multiplyRaw(scratchK, scratchL, scratchK);
        }
        field.multiply(scratchL, scratchK, scratchK);
        field.square(scratchJ, out.getX());
        GF2mField.multiplyRaw(out.getX(), scratchK, out.getX());
        if (sign == 1) {
            GF2mField.multiplyRaw(q.getX(), q.getY(), scratchK);
        } else {
            BigIntArrays.copyAligned(q.getY(), scratchK);
        }
        field.square(out.getZ(), out.getY());
        field.multiply(scratchK, out.getY(), out.getY());
        field.multiply(q.getX(), out.getZ(), scratchK);
        GF2mField.multiplyRaw(scratchK, out.getX(), scratchK);
        field.multiply(scratchL, scratchJ, scratchJ);
        GF2mField.multiplyRaw(scratchJ, out.getZ(), scratchJ);
        field.multiply(scratchJ, scratchK, scratchJ);
        GF2mField.multiplyRaw(scratchJ, out.getY(), out.getY());
    }

    /**
     * Converts a given point to affine coordinates.
     */
    private void normalize(AffinePoint point) {
        // The infinity point gets no inversion; only its Z is set to one.
        if (point.equals(infinity)) {
            BigIntArrays.copyAligned(field.getOneElement(), point.getZ());
            return;
        }
        // One field inversion of Z serves both coordinates: X is multiplied by Z⁻¹, and Y by the
        // squared inverse.
        field.invert(point.getZ(), scratchM);
        field.multiply(point.getX(), scratchM, point.getX());
        field.square(scratchM, scratchM);
        field.multiply(point.getY(), scratchM, point.getY());
        BigIntArrays.copyAligned(field.getOneElement(), point.getZ());
    }

    /**
     * Converts a given points to affine coordinates.
     */
    private void batchInvert(AffinePoint[] points, int offset, int count,
                             long[][] scratch) {
        // Prefix products, one inversion, then a backward walk. For count 3, scratch holds Z0,
        // Z0Z1, Z0Z1Z2 and N = 1/(Z0Z1Z2). The loop sets scratch[2] = N·Z0Z1 = 1/Z2 and N =
        // 1/(Z0Z1), then scratch[1] = 1/Z1 and N = 1/Z0, which is copied into scratch[0]. Count
        // must be at least 1, and a single zero Z zeroes the product that is inverted.
        BigIntArrays.copyAligned(points[offset].getZ(), scratch[0]);
        for (int i = 1; i < count; ++i) {
            field.multiply(points[i + offset].getZ(), scratch[i - 1], scratch[i]);
        }
        field.invert(scratch[count - 1], scratchN);
        for (int i = count - 1; i > 0; --i) {
            field.multiply(scratchN, scratch[i - 1], scratch[i]);
            field.multiply(scratchN, points[i + offset].getZ(), scratchN);
        }
        BigIntArrays.copyAligned(scratchN, scratch[0]);
        // Each point is then made affine as in normalize, squaring its inverse in place.
        for (int i = 0; i < count; ++i) {
            field.multiply(points[i + offset].getX(), scratch[i], points[i + offset].getX());
            field.square(scratch[i], scratch[i]);
            field.multiply(points[i + offset].getY(), scratch[i], points[i + offset].getY());
            BigIntArrays.copyAligned(field.getOneElement(), points[i + offset].getZ());
        }
    }

    /**
     * Computes the point <code>out</code> = <code>k1</code> * <code>p</code> +
     * <code>k2</code> * <code>q</code>.
     *
     * @param p Some affine point, or null if absent.
     * @param k1 A positive number or zero.
     * @param q Some affine point, or null if absent.
     * @param k2 A positive number or zero.
     * @param out a preallocated Point instance to store the result too.
     */
    public final void multiply(AffinePoint p, int[] k1, AffinePoint q, int[] k2, AffinePoint out) {
        // The first reduction-polynomial entry is the field degree, which fixes the comb's column
        // count.
        int degree = field.getReducedPoly()[0];
        int count1 = 0, count2 = 0;
        int win1 = 0, win2 = 0, div1 = 0, div2 = 0;
        AffinePoint[] table1 = null, table2 = null;
        if (p != null) {
            table1 = p.getTable();
        }
        if (q != null) {
            table2 = q.getTable();
        }
        // Without a table, addWindowed picks tableP entry (|d|-1)>>1, so each digit must lie
        // within ±15 to land on one of the eight odd multiples.
        if (p != null && table1 == null) {
            field.getNat().toSignedDigits(k1, 5, digitsP);
            count1 = NatModular.bitLength(k1);
            // tableP[0] holds the X and Y of the point the table was last built for, so repeated
            // calls with the same p reuse it; tableQ is rebuilt on every call.
            if (!p.equals(tableP[0])) {
                buildTable(p, tableP);
            }
        }
        if (q != null && table2 == null) {
            field.getNat().toSignedDigits(k2, 5, digitsQ);
            count2 = NatModular.bitLength(k2);
            buildTable(q, tableQ);
        }
        // Comb path: div = ceil(degree / win) columns, and the loop needs indices div-1 down to 0;
        // for degree 163 and a window of 4, div = (163+3)/4 = 41 and count1 = 40.
        if (p != null && table1 != null) {
            win1 = NatModular.numberOfLeadingZeros(table1.length) - 1;
            div1 = (degree + win1 - 1) / win1;
            count1 = div1 - 1;
        }
        if (q != null && table2 != null) {
            win2 = NatModular.numberOfLeadingZeros(table2.length) - 1;
            div2 = (degree + win2 - 1) / win2;
            count2 = div2 - 1;
        }
        // Both scalars share one loop sized for the longer; comb steps with i at or above div are
        // skipped inside addWindowed.
        int count = (count1 > count2) ? count1 : count2;
        // The accumulator starts at infinity: X and Y zero, Z one.
        BigIntArrays.copyAligned(field.getZeroElement(), out.getX());
        BigIntArrays.copyAligned(field.getZeroElement(), out.getY());
        BigIntArrays.copyAligned(field.getOneElement(), out.getZ());
        // Each step doubles once, then adds at most one table entry per scalar, so both
        // multiplications share every doubling.
        for (int i = count; i >= 0; --i) {
            doublePoint(out, out);
            if (p != null) {
                addWindowed(out, k1, table1, div1, win1, digitsP, tableP, i);
            }
            if (q != null) {
                addWindowed(out, k2, table2, div2, win2, digitsQ, tableQ, i);
            }
        }
        normalize(out);

        // Wipes this call's scalar digits and intermediates from the shared buffers.
        BitStringValue.ByteArrays.clear(digitsP);
        BitStringValue.ByteArrays.clear(digitsQ);
        BitStringValue.ByteArrays.clear(scratchH);
        BitStringValue.ByteArrays.clear(scratchI);
        BitStringValue.ByteArrays.clear(scratchJ);
        BitStringValue.ByteArrays.clear(scratchK);
        BitStringValue.ByteArrays.clear(scratchL);
        BitStringValue.ByteArrays.clear(scratchM);
        BitStringValue.ByteArrays.clear(scratchN);
    }

    /**
     * Fills a precomputation table.
     *
     * @param p Some affine point
     * @param table the table to fill with 8 points.
     */
    private void buildTable(AffinePoint p, AffinePoint[] table) {
        // Only X and Y of p are copied into table[0] and tempPoint, so p must be affine.
        BigIntArrays.copyAligned(p.getX(), tempPoint.getX());
        BigIntArrays.copyAligned(p.getY(), tempPoint.getY());
        doublePoint(tempPoint, tempPoint);
        // make sure result point is affine
        normalize(tempPoint);
        BigIntArrays.copyAligned(p.getX(), table[0].getX());
        BigIntArrays.copyAligned(p.getY(), table[0].getY());
        // Each entry adds 2P to the previous one, so table[i] = (2i+1)P and the table runs P, 3P,
        // ..., 15P.
        for (int i = 1; i < 8; ++i) {
            addPoints(table[i - 1], tempPoint, 1, table[i]);
        }
        // Entry 0 is p itself and already affine, so only entries 1 to 7 are inverted, as one
        // batch.
        batchInvert(table, 1, 7, tableScratch);
    }

    /**
     * Add appropriate precomputated point.
     *
     * @param point the main point
     * @param digits the scalar words
     * @param table is a table with affine points for add-substract operation,
     * @param div is a divider
     * @param s is a window size in bits.
     * @param digitsOut the signed digits of the scalar
     * @param tableOut is a table with affine points for add-substract operation
     * @param i a position.
     */
    private void addWindowed(AffinePoint point, int[] digits, AffinePoint[] table,
            int div, int s, int[] digitsOut, AffinePoint[] tableOut, int i) {
        if (table != null) {
            if (i < div) {
                int index = 0, temp;
                int max = digits.length - 1;
                // Gathers bits i, i+div, ..., i+(s-1)·div of the scalar, highest first, into an
                // s-bit index. Words are stored most significant first, and Java masks an int
                // shift count to five bits, so the expression picks bit temp mod 32 of word
                // temp/32 counted from the end.
                temp = i + (s - 1) * div;
                // Positions past the scalar's top word are dropped, which equals leading zero bits
                // of the index.
                while ((temp >>> 5) > max) {
                    temp -= div;
                }
                for (; temp >= 0; temp -= div) {
                    index = (index << 1) | (digits[max - (temp >>> 5)] >>> temp & 1);
                }
                // For example, with s = 3, div = 41 and i = 0, bits 82, 41 and 0 form the index
                // into the table built by precompute.
                addPoints(point, table[index], 1, point);
            }
        } else {
            // A positive digit d adds entry (d-1)>>1, so d = 7 adds entry 3, which is 7P. A
            // negative digit subtracts the entry for -d, and zero adds nothing.
            if (digitsOut[i] > 0) {
                addPoints(point, tableOut[(digitsOut[i] - 1) >> 1], 1, point);
            } else if (digitsOut[i] < 0) {
                addPoints(point, tableOut[(-digitsOut[i] - 1) >> 1], -1, point);
            }
        }
    }

    /**
     * Stores precomputations for given affine point
     *
     * @param p Some affine point.
     * @param s is a window size in bits.
     */
    public final AffinePoint[] precompute(AffinePoint p, int s) {
        // table gets s-1 points, 2^div·P, 2^(2·div)·P and so on, each made by div further
        // doublings of the previous one.
        AffinePoint[] table = new AffinePoint[s - 1];
        AffinePoint[] qtable = new AffinePoint[1 << s];
        // div = ceil(degree / s); for degree 163 and s = 4 that gives (163+3)/4 = 41.
        int div = (field.getReducedPoly()[0] + s - 1) / s;
        AffinePoint temp = new AffinePoint(p.getX(), p.getY());
        for (int i = 0; i < s - 1; ++i) {
            for (int j = 0; j < div; ++j) {
                doublePoint(temp, temp);
            }
            table[i] = new AffinePoint(temp.getX(), temp.getY(), temp.getZ());
        }
        long[][] scratch = new long[table.length][wordCount];
        // These points are made affine first because addPoints reads only X and Y of its second
        // argument.
        batchInvert(table, 0, table.length, scratch);
        // qtable[index] ends up as the sum of 2^(b·div)·P over the set bits b of index. Pass i
        // fills entries 2^i to 2^(i+1)-1 by adding row i to the entries below, so s = 2 gives {O,
        // P, 2^div·P, P + 2^div·P}.
        qtable[0] = new AffinePoint(field.getZeroElement(), field.getZeroElement());
        qtable[1] = new AffinePoint(p.getX(), p.getY());
        for (int i = 1; i < s; ++i) {
            int k = 1 << i;
            AffinePoint t = table[i - 1];
            for (int j = 0; j < k; ++j) {
                qtable[k | j] = new AffinePoint(field.getZeroElement(), field.getZeroElement());
                addPoints(qtable[j], t, 1, qtable[k | j]);
            }
        }
        // Entries 0 and 1 are the zero point and P, so only the 2^s - 2 entries from index 2
        // onward are inverted.
        long[][] scratch1 = new long[qtable.length - 2][wordCount];
        batchInvert(qtable, 2, qtable.length - 2, scratch1);
        return qtable;
    }

    /**
     * Prepare and encode precomputated table in bytes array for store in
     * signature adapters.
     *
     * @param table A table that refers to affine points.
     */
    public final byte[] encodeTable(AffinePoint[] table) {
        // fieldBytes = ceil(degree / 8), for example 21 for degree 163.
        int fieldBytes = (field.getReducedPoly()[0] + 7) >> 3;
        int count = table.length;
        // Entry 0 is skipped, so the output holds X then Y for each of the other count-1 entries,
        // which is 2·count-2 elements: 16 entries of 21 bytes give 630 bytes. Z is not written, so
        // entries must be affine, as precompute leaves them.
        byte[] output = new byte[(fieldBytes * ((count << 1) - 2))];
        int off = 0;
        AffinePoint pt;
        for (int i = 1; i < count; ++i) {
            pt = table[i];
            System.arraycopy(BigIntArrays.toBytes(pt.getX(), fieldBytes),
                    0, output, off, fieldBytes);
            off += fieldBytes;
            System.arraycopy(BigIntArrays.toBytes(pt.getY(), fieldBytes),
                    0, output, off, fieldBytes);
            off += fieldBytes;
        }
        return output;
    }
}
