/*
 * Multiplies points on the binary curve y² + xy = x³ + a·x² + b. Points use projective coordinates
 * with x = X/Z and y = Y/Z², and X = Y = 0 stands for the point at infinity. multiplyTwo runs one
 * double-and-add loop for up to two scalars. Each point goes either through a width-5 wNAF table
 * of odd multiples or through a comb table of windows built by precomputeWindows, which
 * encodePoints and decodePoints serialize. Every scratch array and table is an instance field
 * shared by all calls, so one instance must not serve concurrent callers.
 */
package com.melrinia.security.core;

final class BinaryCurveMultiplier {

    private final GF2mField field;
    private final int wordCount;
    /**
     * The code only tests curveA against 1, so any other value behaves as a = 0.
     */
    private final int curveA;
    private final long[] curveB;

    /**
     * scratch and tempB serve only verify. tempC and tempD belong to doublePoint, tempE–tempG to
     * addPoints, tempH to normalize and tempI to batchInvert. addPoints may call doublePoint, so
     * these sets must stay distinct.
     */
    private final long[] scratch;
    private final long[] tempB;
    private final long[] tempC;
    private final long[] tempD;
    private final long[] tempE;
    private final long[] tempF;
    private final long[] tempG;
    private final long[] tempH;
    private final long[] tempI;

    /**
     * These hold wNAF digits indexed by bit position, so digit i is weighted by 2^i. The extra
     * slot holds the one extra digit a wNAF can have beyond the scalar's bit length.
     */
    private final int[] digitsA;
    private final int[] digitsB;

    /**
     * Entry k holds (2k + 1)·P in affine form, for k = 0..7. tableA is kept between calls so that
     * repeating the same first point skips the rebuild.
     */
    private final ProjectivePoint[] tableA;
    private final ProjectivePoint[] tableB;
    /**
     * This holds 2P while a table of odd multiples is being built.
     */
    private final ProjectivePoint accumulator;
    private final ProjectivePoint identity;

    /**
     * There are seven rows, one for each table entry that batchInvert normalizes.
     */
    private final long[][] tableScratch;

    public BinaryCurveMultiplier(DSTU4145ECParams params) {
        field = new GF2mField(params);
        wordCount = field.getWordCount();
        curveA = params.getA();
        curveB = params.b();

        scratch = new long[wordCount];
        tempB = new long[wordCount];
        tempC = new long[wordCount];
        tempD = new long[wordCount];
        tempE = new long[wordCount];
        tempF = new long[wordCount];
        tempG = new long[wordCount];
        tempH = new long[wordCount];
        tempI = new long[wordCount];

        digitsA = new int[64 * wordCount + 1];
        digitsB = new int[64 * wordCount + 1];

        identity = new ProjectivePoint(field.zero(), field.zero());
        accumulator = new ProjectivePoint(field.zero(), field.zero());

        tableScratch = new long[7][wordCount];
        tableA = new ProjectivePoint[8];
        tableB = new ProjectivePoint[8];
        for (int i = tableA.length - 1; i >= 0; i--) {
            tableA[i] = new ProjectivePoint(field.zero(), field.zero());
            tableB[i] = new ProjectivePoint(field.zero(), field.zero());
        }
    }

    public final GF2mField getField() {
        return field;
    }

    public final int getWordCount() {
        return wordCount;
    }

    public final ProjectivePoint getIdentity() {
        return identity;
    }

    // Checks y^2 + xy = x^3 + a*x^2 + b for an affine point.
    public final boolean verify(ProjectivePoint point) {
        // In characteristic 2, (x + y)·y equals y² + xy and subtraction is addition, so the sum
        // built here is zero exactly when both sides of the equation match.
        GF2mField.add(point.getX(), point.getY(), scratch);
        field.multiply(scratch, point.getY(), scratch);

        field.square(point.getX(), tempB);
        // The a·x² term is added only when a = 1.
        if (curveA == 1) {
            GF2mField.add(scratch, tempB, scratch);
        }

        field.multiply(point.getX(), tempB, tempB);
        GF2mField.add(scratch, tempB, scratch);

        GF2mField.add(scratch, curveB, scratch);

        return LongArrays.equals(scratch, field.zero());
    }

    /**
     * Sets Z3 = X²·Z², X3 = X⁴ + b·Z⁴ and Y3 = b·Z⁴·Z3 + X3·(a·Z3 + Y² + b·Z⁴). result may be
     * point, because X and Z are read before they are overwritten and Y is written last.
     */
    private void doublePoint(ProjectivePoint point, ProjectivePoint result) {
        // X = 0 covers the identity and the order-two point (0, √b), whose double is the identity.
        // Only X and Y are cleared; Z keeps its value.
        if (LongArrays.equals(point.getX(), field.zero())) {
            LongArrays.copy(field.zero(), result.getX());
            LongArrays.copy(field.zero(), result.getY());
            return;
        }

        field.square(point.getX(), tempC);
        field.square(point.getZ(), result.getZ());
        field.square(result.getZ(), tempD);

        // tempD now holds b·Z⁴.
        field.multiply(tempD, curveB, tempD);

        field.multiply(tempC, result.getZ(), result.getZ());

        // tempC now holds X⁴.
        field.square(tempC, tempC);

        GF2mField.add(tempC, tempD, result.getX());

        field.square(point.getY(), tempC);

        // tempC now holds Y² + b·Z⁴.
        GF2mField.add(tempC, tempD, tempC);

        if (curveA == 1) {
            GF2mField.add(tempC, result.getZ(), tempC);
        }

        field.multiply(result.getX(), tempC, tempC);

        field.multiply(result.getZ(), tempD, result.getY());
        GF2mField.add(result.getY(), tempC, result.getY());
    }

    // Adds p2 (negated when sign is -1) to p1; p2 is expected in affine form.
    private void addPoints(ProjectivePoint p1, ProjectivePoint p2, int sign, ProjectivePoint result) {
        // An identity p2 leaves p1 unchanged. result may be p1, since p1's coordinates are all
        // read before result is first written.
        if (LongArrays.equals(p2.getX(), field.zero())
                && LongArrays.equals(p2.getY(), field.zero())) {
            LongArrays.copy(p1.getX(), result.getX());
            LongArrays.copy(p1.getY(), result.getY());
            LongArrays.copy(p1.getZ(), result.getZ());
            return;
        }

        // An identity p1 yields the signed p2. Negation on this curve maps (x, y) to (x, x + y).
        if (LongArrays.equals(p1.getX(), field.zero())
                && LongArrays.equals(p1.getY(), field.zero())) {
            LongArrays.copy(p2.getX(), result.getX());
            LongArrays.copy(p2.getZ(), result.getZ());
            if (sign == -1) {
                GF2mField.add(p2.getX(), p2.getY(), result.getY());
            } else {
                LongArrays.copy(p2.getY(), result.getY());
            }
            return;
        }

        // tempE becomes A = y2·Z1² + Y1 and tempF becomes B = x2·Z1 + X1, with y2 replaced by x2 +
        // y2 when sign is −1. Both vanish when the signed p2 has p1's x and y.
        field.square(p1.getZ(), tempE);
        if (sign == -1) {
            GF2mField.add(p2.getX(), p2.getY(), tempF);
            field.multiply(tempF, tempE, tempE);
        } else {
            field.multiply(p2.getY(), tempE, tempE);
        }
        GF2mField.add(tempE, p1.getY(), tempE);

        field.multiply(p2.getX(), p1.getZ(), tempF);
        GF2mField.add(tempF, p1.getX(), tempF);

        // Both differences zero means p1 equals the signed p2, so the sum is a doubling of p1.
        if (LongArrays.equals(tempE, field.zero())
                && LongArrays.equals(tempF, field.zero())) {
            doublePoint(p1, result);
            return;
        }

        // When B alone is zero, the x values match but the y values differ, so p1 is the negative
        // of the signed p2 and the sum is the identity. Z keeps its value.
        if (LongArrays.equals(tempF, field.zero())) {
            LongArrays.copy(field.zero(), result.getX());
            LongArrays.copy(field.zero(), result.getY());
            return;
        }

        // With C = B·Z1, Z3 = C², D = C·(A + B² + a·C) and X3 = A² + D.
        field.multiply(tempF, p1.getZ(), tempG);

        field.square(tempG, result.getZ());
        field.square(tempF, tempF);

        GF2mField.add(tempE, tempF, tempF);
        if (curveA == 1) {
            GF2mField.add(tempF, tempG, tempF);
        }
        field.multiply(tempG, tempF, tempF);

        field.square(tempE, result.getX());
        GF2mField.add(result.getX(), tempF, result.getX());

        // Y3 = (x2 + y2')·Z3² + (A·C + Z3)·(x2·Z3 + X3), where y2' is the signed y. For sign −1,
        // x2 + y2' reduces to y2, which is why the branches look swapped.
        if (sign == 1) {
            GF2mField.add(p2.getX(), p2.getY(), tempF);
        } else {
            LongArrays.copy(p2.getY(), tempF);
        }
        field.square(result.getZ(), result.getY());
        field.multiply(tempF, result.getY(), result.getY());

        field.multiply(p2.getX(), result.getZ(), tempF);
        GF2mField.add(tempF, result.getX(), tempF);

        field.multiply(tempG, tempE, tempE);
        GF2mField.add(tempE, result.getZ(), tempE);

        field.multiply(tempE, tempF, tempE);
        GF2mField.add(tempE, result.getY(), result.getY());
    }

    // Converts the point to affine coordinates (Z = 1).
    private void normalize(ProjectivePoint point) {
        // When the point equals the identity, no inversion is done and only Z is set to 1.
        if (point.equals(identity)) {
            LongArrays.copy(field.one(), point.getZ());
            return;
        }

        // Because x = X/Z and y = Y/Z², X is scaled by Z⁻¹ and Y by its square.
        field.invert(point.getZ(), tempH);
        field.multiply(point.getX(), tempH, point.getX());
        field.square(tempH, tempH);
        field.multiply(point.getY(), tempH, point.getY());
        LongArrays.copy(field.one(), point.getZ());
    }

    // Normalizes points[start .. start + count) with a single field inversion.
    private void batchInvert(ProjectivePoint[] points, int start, int count, long[][] scratchRows) {
        // Row i becomes the running product Z0·…·Zi, so count must be at least 1 and scratchRows
        // needs count rows.
        LongArrays.copy(points[start].getZ(), scratchRows[0]);

        for (int i = 1; i < count; i++) {
            field.multiply(points[i + start].getZ(), scratchRows[i - 1], scratchRows[i]);
        }

        // One inversion covers the whole product. A single zero Z makes the product zero, so every
        // Z must be nonzero.
        field.invert(scratchRows[count - 1], tempI);

        // Going back, tempI times prefix(i−1) gives Zi⁻¹, and multiplying tempI by Zi removes Zi
        // from it. For three points, tempI starts as (Z0Z1Z2)⁻¹, row 2 gets Z2⁻¹, row 1 gets Z1⁻¹
        // and tempI ends as Z0⁻¹.
        for (int i = count - 1; i > 0; i--) {
            field.multiply(tempI, scratchRows[i - 1], scratchRows[i]);
            field.multiply(tempI, points[i + start].getZ(), tempI);
        }

        LongArrays.copy(tempI, scratchRows[0]);

        // Each point is scaled as in normalize: X by Z⁻¹, Y by Z⁻², then Z is set to 1.
        for (int i = 0; i < count; i++) {
            field.multiply(points[i + start].getX(), scratchRows[i], points[i + start].getX());
            field.square(scratchRows[i], scratchRows[i]);
            field.multiply(points[i + start].getY(), scratchRows[i], points[i + start].getY());
            LongArrays.copy(field.one(), points[i + start].getZ());
        }
    }

    /**
     * Computes scalar·point with the same rules as multiplyTwo.
     */
    public final void multiply(ProjectivePoint point, int[] scalar, ProjectivePoint result) {
        multiplyTwo(point, scalar, null, null, result);
    }

    /**
     * Writes scalarA·point + scalarB·point2 into result in affine form, with both terms sharing
     * one chain of doublings. A null point drops its term. Points are read as affine, and for the
     * comb path each scalar's most significant word comes first.
     */
    public final void multiplyTwo(ProjectivePoint point, int[] scalarA,
                                   ProjectivePoint point2, int[] scalarB,
                                   ProjectivePoint result) {
        // The first polynomial exponent serves as the bit length that the comb rows divide.
        int bitLength = field.getPolynomialExponents()[0];
        int maxBitsA = 0;
        int maxBitsB = 0;
        int windowShiftA = 0;
        int windowShiftB = 0;
        int windowWidthA = 0;
        int windowWidthB = 0;

        ProjectivePoint[] windowsA = null;
        ProjectivePoint[] windowsB = null;

        if (point != null) {
            windowsA = point.getPrecomputed();
        }
        if (point2 != null) {
            windowsB = point2.getPrecomputed();
        }

        // A point without stored windows uses width-5 wNAF digits and a table of odd multiples.
        // tableA is rebuilt only when point differs from tableA[0], the base left by the last
        // build; tableB is always rebuilt.
        if (point != null && windowsA == null) {
            field.getNafEncoder().encodeWnaf(scalarA, 5, digitsA);
            maxBitsA = IntArrayMath.bitLength(scalarA);
            if (!point.equals(tableA[0])) {
                precomputeTable(point, tableA);
            }
        }

        if (point2 != null && windowsB == null) {
            field.getNafEncoder().encodeWnaf(scalarB, 5, digitsB);
            maxBitsB = IntArrayMath.bitLength(scalarB);
            precomputeTable(point2, tableB);
        }

        // For 2^w stored windows, w = bitLength(2^w) − 1 and shift = ⌈bitLength/w⌉. For example,
        // bit length 163 with 16 windows gives w = 4 and shift = 41, so the loop runs from bit 40
        // down to 0.
        if (point != null && windowsA != null) {
            windowWidthA = IntArrayMath.bitLength(windowsA.length) - 1;
            windowShiftA = (bitLength + windowWidthA - 1) / windowWidthA;
            maxBitsA = windowShiftA - 1;
        }
        if (point2 != null && windowsB != null) {
            windowWidthB = IntArrayMath.bitLength(windowsB.length) - 1;
            windowShiftB = (bitLength + windowWidthB - 1) / windowWidthB;
            maxBitsB = windowShiftB - 1;
        }

        // The loop starts at the larger top index. addDigit returns early for comb indices at or
        // above that comb's shift.
        int startBit = maxBitsA > maxBitsB ? maxBitsA : maxBitsB;

        // result starts as the identity, with X = Y = 0 and Z = 1.
        LongArrays.copy(field.zero(), result.getX());
        LongArrays.copy(field.zero(), result.getY());
        LongArrays.copy(field.one(), result.getZ());

        // Each step doubles once and then adds each term's digit for bit i, so a digit added at
        // step i ends up multiplied by 2^i.
        for (int i = startBit; i >= 0; i--) {
            doublePoint(result, result);
            if (point != null) {
                addDigit(result, scalarA, windowsA, windowShiftA, windowWidthA, digitsA, tableA, i);
            }
            if (point2 != null) {
                addDigit(result, scalarB, windowsB, windowShiftB, windowWidthB, digitsB, tableB, i);
            }
        }

        normalize(result);

        // Clears the digit buffers and the temporaries tempC–tempI, which held values derived from
        // the scalars. scratch and tempB are used only by verify.
        ByteIntPack.clear(digitsA);
        ByteIntPack.clear(digitsB);
        ByteIntPack.clear(tempD);
        ByteIntPack.clear(tempC);
        ByteIntPack.clear(tempE);
        ByteIntPack.clear(tempF);
        ByteIntPack.clear(tempG);
        ByteIntPack.clear(tempH);
        ByteIntPack.clear(tempI);
    }

    // Fills the table with the odd multiples P, 3P, ..., 15P in affine form.
    private void precomputeTable(ProjectivePoint point, ProjectivePoint[] table) {
        // Only X and Y are read, so point is taken as affine. accumulator becomes 2P and is
        // normalized because addPoints needs its second operand affine.
        LongArrays.copy(point.getX(), accumulator.getX());
        LongArrays.copy(point.getY(), accumulator.getY());

        doublePoint(accumulator, accumulator);
        normalize(accumulator);

        LongArrays.copy(point.getX(), table[0].getX());
        LongArrays.copy(point.getY(), table[0].getY());

        // table[i] = table[i−1] + 2P gives (2i + 1)·P. Entry 0 is already affine, and entries 1–7
        // are normalized together with one inversion.
        for (int i = 1; i < 8; i++) {
            addPoints(table[i - 1], accumulator, 1, table[i]);
        }

        batchInvert(table, 1, 7, tableScratch);
    }

    /**
     * Adds to point the share of bitIndex for one term. That share is a comb column when windows
     * is given, or else the wNAF digit table[bitIndex], looked up in the odd-multiples array
     * result.
     */
    private void addDigit(ProjectivePoint point, int[] scalar, ProjectivePoint[] windows,
                          int windowShift, int windowWidth, int[] table,
                          ProjectivePoint[] result, int bitIndex) {
        if (windows != null) {
            if (bitIndex >= windowShift) {
                return;
            }

            int windowValue = 0;
            int wordMax = scalar.length - 1;
            // The column takes bits bitIndex + j·shift for j from w−1 down to 0, so the top row
            // becomes the high bit of windowValue, matching windows[v] = Σ bit_j(v)·2^(j·shift)·P.
            // With shift 41 and w = 4, bitIndex 0 reads bits 123, 82, 41 and 0.
            int scalarBit = bitIndex + (windowWidth - 1) * windowShift;

            // Rows whose bit lies past the last word of scalar are skipped, which counts them as
            // 0.
            while ((scalarBit >>> 5) > wordMax) {
                scalarBit -= windowShift;
            }

            while (scalarBit >= 0) {
                // Word indices count from the end of the array. Java uses only the low five bits
                // of an int shift count, so the shift picks bit scalarBit mod 32.
                windowValue = (windowValue << 1) | ((scalar[wordMax - (scalarBit >>> 5)] >>> scalarBit) & 1);
                scalarBit -= windowShift;
            }

            addPoints(point, windows[windowValue], 1, point);
        } else if (table[bitIndex] > 0) {
            // A digit d selects entry (|d| − 1)/2, which holds |d|·P. A zero digit adds nothing.
            addPoints(point, result[(table[bitIndex] - 1) >> 1], 1, point);
        } else if (table[bitIndex] < 0) {
            // A negative digit adds the negated entry; for example, d = −13 subtracts entry 6,
            // which holds 13P.
            addPoints(point, result[(-table[bitIndex] - 1) >> 1], -1, point);
        }
    }

    /**
     * Builds a comb table with 2^windowSize entries, where entry v = Σ bit_j(v)·2^(j·shiftStep)·P
     * and shiftStep = ⌈bitLength/windowSize⌉. This matches how addDigit reads stored windows.
     */
    public final ProjectivePoint[] precomputeWindows(ProjectivePoint point, int windowSize) {
        ProjectivePoint[] shifts = new ProjectivePoint[windowSize - 1];
        ProjectivePoint[] windows = new ProjectivePoint[1 << windowSize];

        int bitLength = field.getPolynomialExponents()[0];
        int shiftStep = (bitLength + windowSize - 1) / windowSize;

        ProjectivePoint temp = new ProjectivePoint(point.getX(), point.getY());
        // shifts[i] = 2^((i+1)·shiftStep)·P, reached by doubling shiftStep more times each round.
        // With windowSize 4 and bit length 163, shiftStep is 41, giving 2^41·P, 2^82·P and
        // 2^123·P.
        for (int i = 0; i < windowSize - 1; i++) {
            for (int j = 0; j < shiftStep; j++) {
                doublePoint(temp, temp);
            }
            shifts[i] = new ProjectivePoint(temp.getX(),
                                            temp.getY(),
                                            temp.getZ());
        }

        // The shifts are normalized with one inversion because addPoints takes its second operand
        // affine.
        long[][] shiftScratch = new long[shifts.length][wordCount];
        batchInvert(shifts, 0, shifts.length, shiftScratch);

        // Entry 0 is the identity and entry 1 is P itself.
        windows[0] = new ProjectivePoint(field.zero(), field.zero());
        windows[1] = new ProjectivePoint(point.getX(), point.getY());

        // Each entry whose top bit is i equals entry j plus shift i−1, so it costs one addition.
        // For example, windows[5] = windows[1] + shifts[1] = P + 2^(2·shiftStep)·P.
        for (int i = 1; i < windowSize; i++) {
            int step = 1 << i;
            ProjectivePoint shift = shifts[i - 1];
            for (int j = 0; j < step; j++) {
                windows[step | j] = new ProjectivePoint(field.zero(), field.zero());
                addPoints(windows[j], shift, 1, windows[step | j]);
            }
        }

        // Entries 0 and 1 are already affine, so normalization starts at entry 2.
        long[][] windowScratch = new long[windows.length - 2][wordCount];
        batchInvert(windows, 2, windows.length - 2, windowScratch);

        return windows;
    }

    /**
     * Writes entries 1..count−1 as X then Y, each taking byteLen = ⌈bitLength/8⌉ bytes, and omits
     * the identity at entry 0. Only X and Y are written, so the points must be affine. For
     * example, 16 entries at bit length 163 give 21-byte coordinates and 15·42 = 630 bytes.
     */
    public final byte[] encodePoints(ProjectivePoint[] points) {
        int byteLen = (field.getPolynomialExponents()[0] + 7) >> 3;
        int count = points.length;
        byte[] encoded = new byte[byteLen * (2 * count - 2)];
        int offset = 0;
        for (int i = 1; i < count; i++) {
            ProjectivePoint current = points[i];
            System.arraycopy(LongArrays.toBytes(current.getX(), byteLen), 0,
                             encoded, offset, byteLen);
            offset += byteLen;
            System.arraycopy(LongArrays.toBytes(current.getY(), byteLen), 0,
                             encoded, offset, byteLen);
            offset += byteLen;
        }
        return encoded;
    }

    public final ProjectivePoint[] decodePoints(byte[] encoded) {
        int byteLen = (field.getPolynomialExponents()[0] + 7) >> 3;
        // The pair count is 2^e − 1, whose bit length is e, so 2^e entries restore the dropped
        // identity. For example, 630 bytes with 21-byte coordinates give 15 pairs, e = 4 and 16
        // entries.
        int exponent = IntArrayMath.bitLength(encoded.length / (2 * byteLen));

        // Rejects lengths that are not whole pairs, and tables with fewer than 4 or more than 2^21
        // entries.
        if ((encoded.length % (2 * byteLen)) != 0 || exponent < 2 || exponent > 21) {
            throw new IllegalArgumentException("illegal size of precomputations");
        }

        int count = 1 << exponent;
        int offset = 0;
        ProjectivePoint[] points = new ProjectivePoint[count];
        byte[] buffer = new byte[byteLen];
        // Entry 0 is rebuilt as the identity; every other entry is built from its stored affine X
        // and Y.
        points[0] = new ProjectivePoint(field.zero(), field.zero());

        for (int i = 1; i < count; i++) {
            System.arraycopy(encoded, offset, buffer, 0, byteLen);
            long[] x = LongArrays.fromBytes(buffer, wordCount);
            offset += byteLen;
            System.arraycopy(encoded, offset, buffer, 0, byteLen);
            long[] y = LongArrays.fromBytes(buffer, wordCount);
            offset += byteLen;
            points[i] = new ProjectivePoint(x, y);
        }

        return points;
    }
}
