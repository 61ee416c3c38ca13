/*
 * Computes k*P and k1*P1 + k2*P2 on the curve y^2 = x^3 + a*x + b over the prime field in field,
 * using Jacobian coordinates (X/Z^2, Y/Z^3) with (0,0,1) as infinity. multiplyTwoPoints runs one
 * shared double-and-add loop. Its digits come either from a width-5 wNAF with an eight-entry
 * odd-multiple table from buildTable, or from a comb table that the point's getPreComp returns,
 * built by precomputeTable or decodeTable. Coordinates enter the field's internal domain on entry
 * and leave it on exit. The methods share the scratch arrays and cached tables, so one instance
 * serves one computation at a time.
 */
package com.melrinia.security.core;

final class WnafCurveMultiplier
{

    /**
     * Infinity as (0,0,1); addPoints and toAffine detect it with equals, and getInfinity and
     * decodeTable hand out this same object.
     */
    private final ProjectivePoint infinity;

    private final GFp field;

    private final int coordLength;

    /**
     * tmpA and tmpB hold the converted x and y in isOnCurve, and tmpG is its third scratch value.
     */
    private final int[] tmpA;

    private final int[] tmpB;
    
    private final int[] tmpG;

    /**
     * tmpJ to tmpM are doublePoint scratch, tmpN to tmpQ addPoints scratch, tmpR holds 1/Z in
     * toAffine and tmpS the running inverse in batchInvert.
     */
    private final int[] tmpJ;
    
    private final int[] tmpK;
    
    private final int[] tmpL;
    
    private final int[] tmpM;
    
    private final int[] tmpN;

    private final int[] tmpO;

    private final int[] tmpP;

    private final int[] tmpQ;
    
    private final int[] tmpR;
    
    private final int[] tmpS;

    private final int[] curveA;
    
    private final int[] curveB;

    /**
     * Field modulus minus a, used to set aIsMinusThree; isOnCurve later reuses it as scratch.
     */
    private final int[] negA;

    /**
     * wNAF digits with weight 2^m at index m, because the loop adds digit m and then doubles it m
     * more times.
     */
    private final int[] wnafP;
    
    private final int[] wnafQ;

    /**
     * Entry i holds (2i+1)*P, with Z = 1 after buildTable; precompP is kept between calls and
     * rebuilt only when p1 changes.
     */
    private final ProjectivePoint[] precompP;

    private final ProjectivePoint[] precompQ;
    
    /**
     * Seven rows because batchInvert covers table entries 1 to 7; entry 0 is built with Z = 1.
     */
    private final int[][] precompInv;

    /**
     * Picks the a = -3 doubling formula; it is set when negA, as stored, has bit length 2 and its
     * last (lowest) word is 3.
     */
    private final boolean aIsMinusThree;

    private final ProjectivePoint workP;

    /**
     * Holds P and then 2P in buildTable; 2P is made affine because addPoints reads only x and y of
     * its second operand.
     */
    private final ProjectivePoint workBase;

    public WnafCurveMultiplier(GOST3410ECParams params)
    {
        this(params, 2);
    }

    /**
     * type must be 0, 1 or 2 and goes to GFp; coordinates are fixed at eight 32-bit words.
     */
    public WnafCurveMultiplier(GOST3410ECParams params, int type)
    {
        coordLength = 8;
        if (type < 0 || type > 2) {
            throw new IllegalArgumentException("incorrect type use domain");
        }
        field = new GFp(params.getModulus(), type);
        curveA = new int[coordLength];
        curveB = new int[coordLength];
        Utils.copy(params.getA(), curveA);
        Utils.copy(params.getB(), curveB);
        field.toInternalDomain(curveA, curveA);
        field.toInternalDomain(curveB, curveB);
        tmpA = new int[coordLength];
        tmpB = new int[coordLength];
        tmpG = new int[coordLength];
        tmpJ = new int[coordLength];
        tmpK = new int[coordLength];
        tmpL = new int[coordLength];
        tmpM = new int[coordLength];
        tmpN = new int[coordLength];
        tmpO = new int[coordLength];
        tmpP = new int[coordLength];
        tmpQ = new int[coordLength];
        tmpR = new int[coordLength];
        tmpS = new int[coordLength];
        negA = new int[coordLength];
        field.getBigInt().subtract(field.getOrder(), curveA, negA);
        aIsMinusThree = BigInt.bitLength(negA) == 2 && negA[coordLength - 1] == 3;
        // One digit per scalar bit plus one, since a wNAF can be a digit longer than its scalar; 8
        // words give 257 slots.
        wnafP = new int[(coordLength << 5) + 1];
        wnafQ = new int[(coordLength << 5) + 1];
        infinity = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        workP = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        workBase = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        precompInv = new int[7][coordLength];
        precompP = new ProjectivePoint[8];
        precompQ = new ProjectivePoint[8];
        for (int i = 7; i >= 0; i--) {
            precompP[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
            precompQ[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        }
    }
    
    public WnafCurveMultiplier(ECDSAParams params)
    {
        this(params, 0);
    }
    
    private WnafCurveMultiplier(ECDSAParams params, int type)
    {
        // The word count comes from the parameters; the rest of the setup matches the GOST
        // constructor.
        coordLength = params.getWordCount();
        if (coordLength > 16) {
            field = new GFp(params.getModulus(), 0);
        } else {
            field = new GFp(params.getModulus(), 0);
        }
        curveA = new int[coordLength];
        curveB = new int[coordLength];
        Utils.copy(params.getA(), curveA);
        Utils.copy(params.getB(), curveB);
        field.toInternalDomain(curveA, curveA);
        field.toInternalDomain(curveB, curveB);
        tmpA = new int[coordLength];
        tmpB = new int[coordLength];
        tmpG = new int[coordLength];
        tmpJ = new int[coordLength];
        tmpK = new int[coordLength];
        tmpL = new int[coordLength];
        tmpM = new int[coordLength];
        tmpN = new int[coordLength];
        tmpO = new int[coordLength];
        tmpP = new int[coordLength];
        tmpQ = new int[coordLength];
        tmpR = new int[coordLength];
        tmpS = new int[coordLength];
        negA = new int[coordLength];
        field.getBigInt().subtract(field.getOrder(), curveA, negA);
        aIsMinusThree = BigInt.bitLength(negA) == 2 && negA[coordLength - 1] == 3;
        wnafP = new int[(coordLength << 5) + 1];
        wnafQ = new int[(coordLength << 5) + 1];
        infinity = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        workP = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        workBase = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        precompInv = new int[7][coordLength];
        precompP = new ProjectivePoint[8];
        precompQ = new ProjectivePoint[8];
        for (int i = 7; i >= 0; i--) {
            precompP[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
            precompQ[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        }
    }
    
    /**
     * Same setup as the first GOST constructor, but with the word count from the parameters and
     * GFp type 2.
     */
    public WnafCurveMultiplier(GOST3410ECParams2012 params)
    {
        coordLength = params.getWordCount();
        field = new GFp(params.getModulus(), 2);
        curveA = new int[coordLength];
        curveB = new int[coordLength];
        Utils.copy(params.getA(), curveA);
        Utils.copy(params.getB(), curveB);
        field.toInternalDomain(curveA, curveA);
        field.toInternalDomain(curveB, curveB);
        tmpA = new int[coordLength];
        tmpB = new int[coordLength];
        tmpG = new int[coordLength];
        tmpJ = new int[coordLength];
        tmpK = new int[coordLength];
        tmpL = new int[coordLength];
        tmpM = new int[coordLength];
        tmpN = new int[coordLength];
        tmpO = new int[coordLength];
        tmpP = new int[coordLength];
        tmpQ = new int[coordLength];
        tmpR = new int[coordLength];
        tmpS = new int[coordLength];
        negA = new int[coordLength];
        field.getBigInt().subtract(field.getOrder(), curveA, negA);
        aIsMinusThree = BigInt.bitLength(negA) == 2 && negA[coordLength - 1] == 3;
        wnafP = new int[(coordLength << 5) + 1];
        wnafQ = new int[(coordLength << 5) + 1];
        infinity = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        workP = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        workBase = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        precompInv = new int[7][coordLength];
        precompP = new ProjectivePoint[8];
        precompQ = new ProjectivePoint[8];
        for (int i = 7; i >= 0; i--) {
            precompP[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
            precompQ[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        }
    }

    public final ProjectivePoint getInfinity()
    {
        return infinity;
    }

    public final GFp getField()
    {
        return field;
    }

    /**
     * Takes plain affine x and y, converts them, and checks y^2 - (x^2 + a)*x - b == 0; Z is not
     * read.
     */
    public final boolean isOnCurve(ProjectivePoint p)
    {
        field.toInternalDomain(p.getX(), tmpA);
        field.toInternalDomain(p.getY(), tmpB);
        field.square(tmpB, negA);                       // y*y
        field.square(tmpA, tmpG);                       // x*x
        field.add(tmpG, curveA, tmpG);                  // +a
        field.multiply(tmpG, tmpA, tmpG);               // *x
        field.subtract(negA, tmpG, negA);               // y*y-(x*x*x+a*x)
        field.subtract(negA, curveB, negA);
        return BigInt.equals(negA, field.getZero());
    }

    /**
     * S = 4*X*Y^2 (tmpK) and M = 3*X^2 + a*Z^4 (tmpL) give X3 = M^2 - 2S, Y3 = M*(S - X3) - 8*Y^4
     * and Z3 = 2*Y*Z. Each input coordinate is read before its output slot is written, so p and
     * out may be the same object, as multiplyTwoPoints uses it.
     */
    private void doublePoint(ProjectivePoint p, ProjectivePoint out)
    {
        // This also catches the infinity accumulator (0,0,1), whose y is zero, so doublings before
        // the first addition stay at infinity.
        if (BigInt.equals(p.getY(), field.getZero()))
        {
            // a point with y == 0 doubles to infinity
            Utils.copy(field.getZero(), out.getX());
            Utils.copy(field.getZero(), out.getY());
            Utils.copy(field.getOne(), out.getZ());
            return;
        }
        field.square(p.getY(), tmpJ);                       // py*py
        field.multiply(p.getX(), tmpJ, tmpK);               // px*py*py
        field.add(tmpK, tmpK, tmpK);                        // px*py*py*2
        field.add(tmpK, tmpK, tmpK);                        // px*py*py*4
        // With a = -3, 3*X^2 + a*Z^4 = 3*(X + Z^2)*(X - Z^2), which swaps two squarings and the
        // multiply by a for one multiply.
        if (aIsMinusThree) {                                // only for a=-3
            field.square(p.getZ(), tmpM);                   // pz*pz
            field.add(p.getX(), tmpM, tmpL);                // px+pz*pz
            field.subtract(p.getX(), tmpM, tmpM);           // px-pz*pz
            field.multiply(tmpL, tmpM, tmpL);               // px*px-pz*pz*pz*pz
            field.add(tmpL, tmpL, tmpM);                    // *= 2
            field.add(tmpL, tmpM, tmpL);                    // *= 3
        }
        else {
            field.square(p.getX(), tmpL);                   // px*px
            field.add(tmpL, tmpL, tmpM);                    // *= 2
            field.add(tmpL, tmpM, tmpL);                    // *= 3
            field.square(p.getZ(), tmpM);                   // pz*pz
            field.square(tmpM, tmpM);                       // pz*pz*pz*pz
            field.multiply(tmpM, curveA, tmpM);             // a*pz*pz*pz*pz
            field.add(tmpL, tmpM, tmpL);
        }
        field.square(tmpL, out.getX());                     // l*l
        field.subtract(out.getX(), tmpK, out.getX());       // l*l-px*py*py*4
        field.subtract(out.getX(), tmpK, out.getX());       // l*l-px*py*py*8
        field.multiply(p.getY(), p.getZ(), out.getZ());     // py*pz
        field.add(out.getZ(), out.getZ(), out.getZ());      // py*pz*2
        // Y^2 becomes Y^4 and is doubled three times into out's Y, freeing tmpJ for S - X3.
        field.square(tmpJ, tmpJ);                           // py*py*py*py
        field.add(tmpJ, tmpJ, tmpJ);
        field.add(tmpJ, tmpJ, tmpJ);
        field.add(tmpJ, tmpJ, out.getY());                  // 8*py*py*py*py
        field.subtract(tmpK, out.getX(), tmpJ);             // 4*px*py*py-x
        field.multiply(tmpL, tmpJ, tmpJ);                   // l*(4*px*py*py-x)
        field.subtract(tmpJ, out.getY(), out.getY());       // l*(4*px*py*py-x)-8*py*py*py*py
    }

    /**
     * Mixed addition p1 + inv*p2, with p1 Jacobian and p2 affine: p2's Z is never read, so every
     * point passed as p2 must have Z = 1. An inv of -1 negates p2's y as getOrder() - y. H =
     * x2*Z1^2 - X1 (tmpN) and R = ±y2*Z1^3 - Y1 (tmpO) give X3 = R^2 - H^3 - 2*X1*H^2, Y3 =
     * R*(X1*H^2 - X3) - Y1*H^3 and Z3 = Z1*H.
     */
    private void addPoints(ProjectivePoint p1, ProjectivePoint p2, int inv, ProjectivePoint out)
    {
        if (p1.equals(infinity))
        {
            Utils.copy(p2.getX(), out.getX());
            Utils.copy(p2.getY(), out.getY());
            Utils.copy(p2.getZ(), out.getZ());
            if (inv == -1) {
                field.getBigInt().subtract(field.getOrder(), out.getY(), out.getY());
            }
            return;
        }
        // Negating infinity gives infinity, so inv needs no handling here.
        if (p2.equals(infinity))
        {
            Utils.copy(p1.getX(), out.getX());
            Utils.copy(p1.getY(), out.getY());
            Utils.copy(p1.getZ(), out.getZ());
            return;
        }
        field.square(p1.getZ(), tmpO);                      // pz*pz
        field.multiply(p2.getX(), tmpO, tmpN);              // x2*pz*pz
        field.subtract(tmpN, p1.getX(), tmpN);              // x2*pz*pz-px
        field.multiply(tmpO, p1.getZ(), tmpO);              // pz*pz*pz
        field.multiply(p2.getY(), tmpO, tmpO);              // y2*pz*pz*pz
        if (inv == -1) {                                    // for computing -P
            field.getBigInt().subtract(field.getOrder(), tmpO, tmpO);
        }
        // ±y2*Z1^3 + Y1 is zero together with H only when p2 is the negative of p1, so the sum is
        // infinity.
        field.add(tmpO, p1.getY(), tmpP);
        if (BigInt.equals(tmpN, field.getZero())
            && BigInt.equals(tmpP, field.getZero())) {
            Utils.copy(field.getZero(), out.getX());
            Utils.copy(field.getZero(), out.getY());
            Utils.copy(field.getOne(), out.getZ());
            return;
        }
        // tmpO is now R; H = R = 0 means equal points, where the formula would give Z3 = 0, so
        // doubling takes over.
        field.subtract(tmpO, p1.getY(), tmpO);
        if (BigInt.equals(tmpN, field.getZero())
            && BigInt.equals(tmpO, field.getZero())) {
            doublePoint(p1, out);
            return;
        }
        // tmpP = H^2, then tmpQ = H^3 and tmpP = X1*H^2. X1 is read before out's X is written, and
        // Y1 enters only through H^3*Y1 in out's Y, so p1 and out may be the same object.
        field.square(tmpN, tmpP);
        field.multiply(tmpN, tmpP, tmpQ);
        field.multiply(p1.getX(), tmpP, tmpP);
        field.square(tmpO, out.getX());
        field.subtract(out.getX(), tmpQ, out.getX());
        field.multiply(tmpQ, p1.getY(), out.getY());
        field.add(tmpP, tmpP, tmpQ);
        field.subtract(out.getX(), tmpQ, out.getX());
        field.subtract(tmpP, out.getX(), tmpQ);
        field.multiply(tmpO, tmpQ, tmpQ);
        field.subtract(tmpQ, out.getY(), out.getY());
        field.multiply(p1.getZ(), tmpN, out.getZ());
    }

    /**
     * One inversion scales X by Z^-2 and Y by Z^-3 and sets Z to one; infinity keeps (0,0) and
     * only has Z set.
     */
    private void toAffine(ProjectivePoint p)
    {
        if (p.equals(infinity)) {
            Utils.copy(field.getOne(), p.getZ());
            return;
        }
        field.invert(p.getZ(), tmpR);           // tmpR = 1 / pz
        field.multiply(p.getY(), tmpR, p.getY());   // py * tmpR
        field.square(tmpR, tmpR);               // tmpR * tmpR
        field.multiply(p.getX(), tmpR, p.getX());   // px * tmpR * tmpR
        field.multiply(p.getY(), tmpR, p.getY());   // py * tmpR * tmpR * tmpR
        Utils.copy(field.getOne(), p.getZ());   // pz = 1
    }

    /**
     * Makes len points from p[off] affine with one field inversion (Montgomery's trick), keeping
     * prefix products in chain, which needs at least len rows. With len = 3, chain = [z0, z0*z1,
     * z0*z1*z2] and tmpS = 1/(z0*z1*z2). Step i = 2 gives chain[2] = 1/z2 and tmpS = 1/(z0*z1),
     * and step i = 1 gives chain[1] = 1/z1 and tmpS = 1/z0 for chain[0]. A zero Z would zero the
     * product, so every Z must be nonzero.
     */
    private void batchInvert(ProjectivePoint[] p, int off, int len, int[][] chain)
    {
        Utils.copy(p[off].getZ(), chain[0]);     // store pz
        // compute running products of pz
        for (int i = 1; i < len; i++) {
            field.multiply(p[i + off].getZ(), chain[i - 1], chain[i]);
        }
        // compute 1 / (product of pz)
        field.invert(chain[len - 1], tmpS);
        // compute each 1 / pz
        for (int i = len-1; i > 0; i--) {
            // 1/pzi
            field.multiply(tmpS, chain[i - 1], chain[i]);
            // compute next tmpS
            field.multiply(tmpS, p[i + off].getZ(), tmpS);
        }
        Utils.copy(tmpS, chain[0]);
        // now chain holds inverses of pz
        // we can compute affine coords
        for (int i = 0; i < len; i++)
        {
            // y / pz
            field.multiply(p[i + off].getY(), chain[i], p[i + off].getY());
            // (1 / pz)^2
            field.square(chain[i], chain[i]);
            // x / pz^2
            field.multiply(p[i + off].getX(), chain[i], p[i + off].getX());
            // y / pz^3
            field.multiply(p[i + off].getY(), chain[i], p[i + off].getY());
            // pz == 1
            Utils.copy(field.getOne(), p[i + off].getZ());
        }
    }

    public final void multiply(ProjectivePoint p, int[] k, ProjectivePoint out)
    {
        multiplyTwoPoints(p, k, null, null, out);
    }

    /**
     * Each loop step doubles out, then adds one digit's point per scalar, so both products share
     * the doublings. Either point may be null. Points enter as plain affine coordinates, and out
     * leaves affine and converted back. A point whose getPreComp returns a table takes the comb
     * path; otherwise it takes the wNAF path.
     */
    public final void multiplyTwoPoints(ProjectivePoint p1,
                                        int[] k1,
                                        ProjectivePoint p2,
                                        int[] k2,
                                        ProjectivePoint out)
    {
        int order = BigInt.bitLength(field.getOrder());
        int maxwnaf = 0;
        int wid1 = 0;
        int wid2 = 0;
        int m1 = 0;
        int m2 = 0;
        int windows1 = 0;
        int windows2 = 0;
        BigInt bigInt = field.getBigInt();
        ProjectivePoint[] comp1 = null;
        ProjectivePoint[] comp2 = null;
        if (p1 != null)
            comp1 = p1.getPreComp();
        if (p2 != null)
            comp2 = p2.getPreComp();
        // wNAF path: the loop starts at the scalar's bit length, so a 256-bit k1 runs m from 256
        // down to 0, reaching the extra digit.
        if (p1 != null && comp1 == null) {
            // wNAF digits and table for p1
            bigInt.getNAF(k1, 5, wnafP);
            // number of loop steps
            m1 = BigInt.bitLength(k1);
            field.toInternalDomain(p1.getX(), workP.getX());
            field.toInternalDomain(p1.getY(), workP.getY());
            // precompP survives between calls, so the eight-point build runs only when p1's
            // converted coordinates differ from entry 0.
            if (!workP.equals(precompP[0])) {
                buildTable(p1, precompP);
            }
        }
        if (p2 != null && comp2 == null) {
            field.getBigInt().getNAF(k2, 5, wnafQ);
            m2 = BigInt.bitLength(k2);
            buildTable(p2, precompQ);
        }
        // wid is log2 of the table size and windows = ceil(order / wid); a 256-bit order with 16
        // entries gives wid = 4, windows = 64 and m from 63 down to 0.
        if (p1 != null && comp1 != null) {
            wid1 = BigInt.bitLength(comp1.length) - 1;
            windows1 = (order + wid1 - 1) / wid1;
            m1 = windows1 - 1;
        }
        if (p2 != null && comp2 != null) {
            wid2 = BigInt.bitLength(comp2.length) - 1;
            windows2 = (order + wid2 - 1) / wid2;
            m2 = windows2 - 1;
        }
        // The loop runs for the larger step count; addWnafDigit skips comb steps with m >=
        // windows.
        maxwnaf = m1 > m2? m1 : m2;
        Utils.copy(field.getZero(), out.getX());    // 0
        Utils.copy(field.getZero(), out.getY());
        Utils.copy(field.getOne(), out.getZ());     // 1
        for (int m = maxwnaf; m >= 0; m--) {
            doublePoint(out, out);
            if (p1 != null) {
                addWnafDigit(out, k1, comp1, windows1, wid1, wnafP, precompP, m);
            }
            if (p2 != null) {
                addWnafDigit(out, k2, comp2, windows2, wid2, wnafQ, precompQ, m);
            }
        }
        toAffine(out);
        field.fromInternalDomain(out.getX(), out.getX());
        field.fromInternalDomain(out.getY(), out.getY());
        field.fromInternalDomain(out.getZ(), out.getZ());
        // The digit buffers and the doubling, addition and inversion scratch are zeroed after each
        // multiplication.
        Utils.clean(wnafP);
        Utils.clean(wnafQ);
        Utils.clean(tmpJ);
        Utils.clean(tmpK);
        Utils.clean(tmpL);
        Utils.clean(tmpM);
        Utils.clean(tmpN);
        Utils.clean(tmpO);
        Utils.clean(tmpP);
        Utils.clean(tmpQ);
        Utils.clean(tmpR);
        Utils.clean(tmpS);
    }

    /**
     * Comb path: the index takes bit m + t*windows of k for t = wid-1 down to 0, high bit first.
     * With windows = 64 and wid = 4, step 5 reads bits 197, 133, 69 and 5, matching
     * precomputeTable's entry layout. wNAF path: digit d maps to index (|d| - 1)/2, so 7 and -7
     * both use entry 3 (7P), the negative one with inv = -1.
     */
    private void addWnafDigit(ProjectivePoint p,
                              int[] k,
                              ProjectivePoint[] comp,
                              int windows,
                              int wid,
                              int[] wNAF,
                              ProjectivePoint[] precomp,
                              int m)
    {
        if (comp != null) {
            if (m < windows) {
                int word = 0;
                int n = k.length - 1;
                // Bits whose word index i >>> 5 is past the last word of k are leading zeros and
                // are dropped without changing the index.
                int i;
                // skip bit positions beyond the scalar's length
                for (i = m + (wid - 1) * windows; (i >>> 5) > n; i -= windows)
                { }
                // collect one bit from each window into the table index
                while (i >= 0) {
                    word <<= 1;
                    // k[n] is the lowest word, and Java takes the shift mod 32, so i = 70 reads
                    // bit 6 of k[n - 2].
                    word |= ((k[n - (i >>> 5)] >>> i) & 0x1);
                    i -= windows;
                }
                addPoints(p, comp[word], 1, p);
            }
        }
        else {
            if (wNAF[m] > 0) {
                addPoints(p, precomp[((wNAF[m] - 1) >> 1)], 1, p);
            }
            else if (wNAF[m] < 0) {
                addPoints(p, precomp[(-(wNAF[m] + 1) >> 1)], -1, p);
            }
        }
    }

    /**
     * Fills precomp with P, 3P, ..., 15P: entry 0 is P with Z = 1, and each later entry adds the
     * affine 2P to the one before. batchInvert then makes entries 1 to 7 affine for use as
     * addPoints' second operand.
     */
    private ProjectivePoint[] buildTable(ProjectivePoint p, ProjectivePoint[] precomp)
    {
        field.toInternalDomain(p.getX(), workBase.getX());
        field.toInternalDomain(p.getY(), workBase.getY());
        Utils.copy(field.getOne(), workBase.getZ());
        Utils.copy(workBase.getX(), precomp[0].getX());
        Utils.copy(workBase.getY(), precomp[0].getY());
        Utils.copy(workBase.getZ(), precomp[0].getZ());
        doublePoint(workBase, workBase);
        toAffine(workBase);
        for (int i = 1; i < 8; i++) {
            addPoints(precomp[i - 1], workBase, 1, precomp[i]);
        }
        batchInvert(precomp, 1, 7, precompInv);
        return precomp;
    }

    /**
     * Builds 2^w affine comb entries, entry idx being the sum of 2^(t*b)*P over set bits t of idx,
     * with b = ceil(order / w). With a 256-bit order and w = 4, b = 64 and entry 5 (binary 0101)
     * is P + 2^128*P.
     */
    public final ProjectivePoint[] precomputeTable(ProjectivePoint p, int w)
    {
        ProjectivePoint[] step = new ProjectivePoint[w - 1];
        ProjectivePoint[] points = new ProjectivePoint[1 << w];
        // step[i] = 2^((i+1)*b) * P
        int order = BigInt.bitLength(field.getOrder());
        int b = (order + w - 1) / w;
        // 0G, 1G
        points[0] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        points[1] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        field.toInternalDomain(p.getX(), points[1].getX());
        field.toInternalDomain(p.getY(), points[1].getY());
        // double b times per step
        ProjectivePoint last = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        Utils.copy(points[1].getX(), last.getX());
        Utils.copy(points[1].getY(), last.getY());
        // step[i] is P after (i+1)*b doublings.
        for (int i = 0; i < w -1; i++) {
            for (int j = 0; j < b; j++) {
                doublePoint(last, last);
            }
            step[i] = new ProjectivePoint(last.getX(), last.getY(), last.getZ());
        }
        // batchInvert needs at least one point, so w must be at least 2.
        int[][] chain = new int[step.length][coordLength];
        batchInvert(step, 0, step.length, chain);
        // Entries 2^i to 2^(i+1)-1 are the earlier entries plus step[i-1]; since entry 0 is
        // infinity, entry 2^i equals step[i-1].
        for (int i = 1; i < w; i++) {
            int j = (1 << i);
            ProjectivePoint temp = step[i - 1];
            for (int k = 0; k < j; k++) {
                points[j | k] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
                addPoints(points[k], temp, 1, points[j | k]);
            }
        }
        // Entries 0 (infinity) and 1 (P, Z = 1) are already affine, so inversion starts at entry
        // 2.
        chain = new int[points.length - 2][coordLength];
        batchInvert(points, 2, points.length - 2, chain);
        return points;
    }

    /**
     * Writes x then y of entries 1 to len-1, each as size = ceil(bitLength/8) bytes, skipping
     * infinity and keeping coordinates as stored. A 16-entry table at 256 bits gives 30 * 32 = 960
     * bytes.
     */
    public final byte[] encodeTable(ProjectivePoint[] precomp)
    {
        int size = ((BigInt.bitLength(field.getOrder()) + 7) >>> 3);
        int len = precomp.length;
        byte[] out = new byte[((len << 1) - 2) * size];
        ProjectivePoint point;
        int off = 0;
        for (int i = 1; i < len; i++) {
            point = precomp[i];
            System.arraycopy(Utils.toByteArray(point.getX(), size), 0, out, off, size);
            off += size;
            System.arraycopy(Utils.toByteArray(point.getY(), size), 0, out, off, size);
            off += size;
        }
        return out;
    }

    /**
     * With n = in.length / size values, n + 2 = 2 * 2^l, so l = bitLength(n + 2) - 2. For example,
     * 960 bytes at size 32 give n = 30, bitLength(32) = 6 and l = 4, a 16-entry table. Entry 0 is
     * the shared infinity object and the rest get Z from field.getOne().
     */
    public final ProjectivePoint[] decodeTable(byte[] in)
    {
        int size = ((BigInt.bitLength(field.getOrder()) + 7) >>> 3);
        int l = BigInt.bitLength(in.length / size + 2) - 2;
        if (in.length % (2 * size) != 0
            || l < 2 || l > 21) {
            throw new IllegalArgumentException("illegal size of precomputations");
        }
        int len = 1 << l;
        ProjectivePoint[] precomp = new ProjectivePoint[len];
        byte[] x = new byte[size];
        byte[] y = new byte[size];
        int[] tmpX;
        int[] tmpY;
        precomp[0] = infinity;
        int off = 0;
        for (int i = 1; i < len; i++) {
            System.arraycopy(in, off, x, 0, size);
            tmpX = Utils.fromByteArray(x, coordLength);
            off += size;
            System.arraycopy(in, off, y, 0, size);
            tmpY = Utils.fromByteArray(y, coordLength);
            off += size;
            precomp[i] = new ProjectivePoint(tmpX, tmpY, field.getOne());
        }
        return precomp;
    }

    /**
     * Returns entries 1 to len-1 converted out of the internal domain, with x and y multiplied by
     * scale through a GFp built on field.getOrder(). res[i] holds precomp[i+1], so the result is
     * one entry shorter and has no infinity.
     */
    final ProjectivePoint[] scaleTable(ProjectivePoint[] precomp, int[] scale)
    {
        int len = precomp.length - 1;
        GFp moduler = new GFp(field.getOrder());
        ProjectivePoint[] res = new ProjectivePoint[len];
        ProjectivePoint temp;
        // init
        for (int i = 0; i < len; i++) {
            res[i] = new ProjectivePoint(field.getZero(), field.getZero(), field.getOne());
        }
        for (int i = 0; i < len; i++) {
            temp = res[i];
            field.fromInternalDomain(precomp[i + 1].getX(), temp.getX());
            field.fromInternalDomain(precomp[i + 1].getY(), temp.getY());
            moduler.secureMultiply(temp.getX(), scale, temp.getX());
            moduler.secureMultiply(temp.getY(), scale, temp.getY());
        }
        return res;
    }
}
