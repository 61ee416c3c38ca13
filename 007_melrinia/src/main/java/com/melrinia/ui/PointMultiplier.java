/*
 * Computes elliptic-curve scalar multiples k*P and sums k*P + l*Q modulo the curve modulus.
 * Inside, coordinates are kept in Montgomery form and points in Jacobian coordinates, where x is
 * X/z^2 and y is Y/z^3. multiplyAndAdd converts its inputs and gets per-point tables: a comb table
 * returned by getPrecomputed, or a table of odd multiples built from width-5 signed digits. It
 * then runs one loop that doubles a shared accumulator and adds table entries through doublePoint
 * and addPoints, and finally normalizes the result and converts it back. buildFixedTable,
 * encodeTable and decodeTable create, serialize and restore comb tables whose entries have the
 * Montgomery one as third coordinate. All methods write into the instance's shared scratch arrays
 * and tables, so an instance serves one call at a time.
 */
package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.MultiPrecisionMath;

import com.melrinia.security.core.CurvePoint;

final class PointMultiplier {

    /**
     * These values select the MontgomeryField variant given to the field constructor; constructors
     * that take a type reject anything outside 0 to 2.
     */
    public final static int TYPE_ZERO = 0;
    public final static int TYPE_ONE = 1;
    public final static int TYPE_TWO = 2;
    
    /**
     * Width 5 gives 1 << 3 = 8 table entries, the odd multiples p to 15p, and 7 product rows for
     * normalizing them in one batch.
     */
    private final static int WINDOW_WIDTH = 5;
    
    /**
     * Number of 32-bit words in every field element; index wordCount - 1 holds the lowest word, as
     * the comb digit extraction and the isSpecialCurve test read it.
     */
    private final MontgomeryField field;
    private final int wordCount;
    
    /**
     * The curve coefficients are right-aligned into wordCount words and held in Montgomery form,
     * so they can go straight into montMul and modAdd.
     */
    private final int[] coeffA;
    private final int[] coeffB;

    /**
     * The buffers are split by user: 1 to 4 for isValidPoint (1 also at construction), 5 to 8 for
     * doublePoint, 9 to 12 for addPoints, 13 for normalize and 14 for normalizeBatch. Because the
     * ranges are kept apart, a method called from another, such as doublePoint from addPoints,
     * never overwrites the caller's values.
     */
    private final int[] scratch1;
    private final int[] scratch2;
    private final int[] scratch3;
    private final int[] scratch4;
    private final int[] scratch5;
    private final int[] scratch6;
    private final int[] scratch7;
    private final int[] scratch8;
    private final int[] scratch9;
    private final int[] scratch10;
    private final int[] scratch11;
    private final int[] scratch12;
    private final int[] scratch13;
    private final int[] scratch14;
    /**
     * Set at construction when the modulus minus the stored a-coefficient is exactly 3 (bit length
     * 2 and lowest word 3); doublePoint then takes its shorter branch.
     */
    private final boolean isSpecialCurve;

    /**
     * Signed digits of k and l for the variable-base path, with one slot per bit of a
     * wordCount-word scalar plus one: 8 words give 257 slots.
     */
    private final int[] lookupA;
    private final int[] lookupB;
    /**
     * Odd multiples in Montgomery form with third coordinate one; entry i holds (2i+1) times the
     * point. tableA is kept between calls so that the same p skips precompute.
     */
    private final CurvePoint[] tableA;
    private final CurvePoint[] tableB;
    /**
     * The neutral point is (0, 0, Montgomery one); addPoints and normalize compare against it with
     * equals.
     */
    private final CurvePoint identity;

    /**
     * tmpPoint1 holds p in Montgomery form for the table-reuse test; tmpPoint2 holds the point and
     * its double while a table is built.
     */
    private final CurvePoint tmpPoint1;
    private final CurvePoint tmpPoint2;

    /**
     * Prefix-product rows for normalizeBatch over table entries 1 to 7, so precompute allocates
     * nothing.
     */
    private final int[][] precompTable;
    
    public PointMultiplier(GOST3410ECParams a){
		this(a, TYPE_TWO);
	}

    public PointMultiplier(GOST3410ECParams params, int type){        
    	// This constructor fixes every field element at 8 words, whatever the parameters hold.
    	wordCount = 8;
    	if((type<0) || (type>2)) throw new IllegalArgumentException(
    			"incorrect type use domain");
	
    	// The coefficients are copied into fixed-width arrays and then converted in place into
    	// Montgomery form.
    	field = new MontgomeryField(params.getModulus(), type);
        coeffA = new int[wordCount];
        coeffB = new int[wordCount];
        ByteCodec2.copyRightAligned(params.getCoeffA(), coeffA);
        ByteCodec2.copyRightAligned(params.getCoeffB(), coeffB);
        field.toMont(coeffA, coeffA);
        field.toMont(coeffB, coeffB);

        scratch1 = new int[wordCount];
        scratch2 = new int[wordCount];
        scratch3 = new int[wordCount];
        scratch4 = new int[wordCount];
        scratch5 = new int[wordCount];
        scratch6 = new int[wordCount];
        scratch7 = new int[wordCount];
        scratch8 = new int[wordCount];
        scratch9 = new int[wordCount];
        scratch10 = new int[wordCount];
        scratch11 = new int[wordCount];
        scratch12 = new int[wordCount];
        scratch13 = new int[wordCount];
        scratch14 = new int[wordCount];

        // scratch1 = modulus - a, in its stored form; the next test holds only when that value is
        // 3.
        field.getNat().subtractInto(field.getModulus(), coeffA, scratch1);

        this.isSpecialCurve = MultiPrecisionMath.bitLength(scratch1) == 2
                && scratch1[wordCount - 1] == 3;

        this.lookupA = new int[(wordCount << 5) + 1];
        this.lookupB = new int[(wordCount << 5) + 1];

        this.identity = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());

        this.tmpPoint1 = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());
        this.tmpPoint2 = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());

        this.precompTable = new int[(1 << (WINDOW_WIDTH - 2)) - 1][wordCount];

        int tableSize = 1 << (WINDOW_WIDTH - 2);

        this.tableA = new CurvePoint[tableSize];
        this.tableB = new CurvePoint[tableSize];

        // Every table slot gets its own point object here, so that precompute can later write into
        // the slots without allocating.
        for (int i = tableA.length - 1; i >= 0; i--) {
            tableA[i] = new CurvePoint(field.getZero(), field.getZero(), field
                    .getMontR());
            tableB[i] = new CurvePoint(field.getZero(), field.getZero(), field
                    .getMontR());
        }
    }
    
    public PointMultiplier(CurveDomain a){
    	this(a, TYPE_ZERO);
    }
    
    public PointMultiplier(CurveDomain a, int type){
    	wordCount = a.getWordCount();
    	
        if((type < 0) || (type > 2))
        	throw new IllegalArgumentException("incorrect type use domain");
        // Above 16 words the requested type is ignored and the field is built with TYPE_ZERO.
        if(wordCount > 0x10) field = new MontgomeryField(a.getModulus(), TYPE_ZERO);
        else field = new MontgomeryField(a.getModulus(), type);
        coeffA = new int[wordCount];
        coeffB = new int[wordCount];
        
        ByteCodec2.copyRightAligned(a.getCoeffA(), coeffA);
        ByteCodec2.copyRightAligned(a.getCoeffB(), coeffB);
        field.toMont(coeffA, coeffA);        
        field.toMont(coeffB, coeffB);        
                
        scratch1 = new int[wordCount];
        scratch2 = new int[wordCount];
        scratch3 = new int[wordCount];
        scratch4 = new int[wordCount];
        scratch5 = new int[wordCount];
        scratch6 = new int[wordCount];
        scratch7 = new int[wordCount];
        scratch8 = new int[wordCount];
        scratch9 = new int[wordCount];
        scratch10 = new int[wordCount];
        scratch11 = new int[wordCount];
        scratch12 = new int[wordCount];
        scratch13 = new int[wordCount];
        scratch14 = new int[wordCount];
                
        field.getNat().subtractInto(field.getModulus(), coeffA, scratch1);
        
        this.isSpecialCurve = (MultiPrecisionMath.bitLength(scratch1) == 2)
                && (scratch1[wordCount - 1] == 3);
        
        this.lookupA = new int[(wordCount << 5) + 1];
        this.lookupB = new int[(wordCount << 5) + 1];

        this.identity = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());

        this.tmpPoint1 = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());
        this.tmpPoint2 = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());
        
        this.precompTable = new int[(1 << (WINDOW_WIDTH - 2)) - 1][wordCount];

        final int tableSize = 1 << (WINDOW_WIDTH - 2);

        this.tableA = new CurvePoint[tableSize];
        this.tableB = new CurvePoint[tableSize];

        for (int i = tableA.length - 1; i >= 0; i--) {
            tableA[i] = new CurvePoint(field.getZero(), field.getZero(), field
                    .getMontR());
            tableB[i] = new CurvePoint(field.getZero(), field.getZero(), field
                    .getMontR());
        }
    }
    
    public PointMultiplier(GOST3410ECParams2012 a){
    	wordCount = a.getWordCount();
        // Unlike the other constructors, this one has no type argument to check and always uses
        // TYPE_TWO; the word count comes from the parameters.
        field = new MontgomeryField(a.getModulus(), TYPE_TWO);
        coeffA = new int[wordCount];
        coeffB = new int[wordCount];
        ByteCodec2.copyRightAligned(a.getCoeffA(), coeffA);
        ByteCodec2.copyRightAligned(a.getCoeffB(), coeffB);
        field.toMont(coeffA, coeffA);
        field.toMont(coeffB, coeffB);

        scratch1 = new int[wordCount];
        scratch2 = new int[wordCount];
        scratch3 = new int[wordCount];
        scratch4 = new int[wordCount];
        scratch5 = new int[wordCount];
        scratch6 = new int[wordCount];
        scratch7 = new int[wordCount];
        scratch8 = new int[wordCount];
        scratch9 = new int[wordCount];
        scratch10 = new int[wordCount];
        scratch11 = new int[wordCount];
        scratch12 = new int[wordCount];
        scratch13 = new int[wordCount];
        scratch14 = new int[wordCount];

        field.getNat().subtractInto(field.getModulus(), coeffA, scratch1);

        this.isSpecialCurve = ((MultiPrecisionMath.bitLength(scratch1) == 2) && (scratch1[wordCount - 1] == 3));

        this.lookupA = new int[(wordCount << 5) + 1];
        this.lookupB = new int[(wordCount << 5) + 1];

        this.identity = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());

        this.tmpPoint1 = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());
        this.tmpPoint2 = new CurvePoint(field.getZero(), field.getZero(), field
                .getMontR());

        this.precompTable = new int[(1 << (WINDOW_WIDTH - 2)) - 1][wordCount];

        final int tableSize = 1 << (WINDOW_WIDTH - 2);

        this.tableA = new CurvePoint[tableSize];
        this.tableB = new CurvePoint[tableSize];

        for (int i = tableA.length - 1; i >= 0; i--) {
            tableA[i] = new CurvePoint(field.getZero(), field.getZero(), field
                    .getMontR());
            tableB[i] = new CurvePoint(field.getZero(), field.getZero(), field
                    .getMontR());
        }
    }
    
    /**
     * Returns the instance's own neutral point, not a new one. Changing it changes what addPoints
     * and normalize treat as neutral, and decodeTable puts this same object at entry 0.
     */
    public CurvePoint getIdentity(){
    	return identity;
    }
    
	public MontgomeryField getField(){
		return field;
	}
	
	/**
	 * Checks y^2 - (x^2 + a)*x - b against zero in Montgomery form, i.e. the short Weierstrass
	 * equation y^2 = x^3 + ax + b.
	 */
	public boolean isValidPoint(CurvePoint a){
		// Only x and y are read, so the point is taken as affine and in plain (non-Montgomery)
		// form.
		field.toMont(a.getX(), scratch3);
		field.toMont(a.getY(), scratch4);
		
		field.montSqr(scratch4, scratch1);
		field.montSqr(scratch3, scratch2);
        field.modAdd(scratch2, coeffA, scratch2);
        field.montMul(scratch2, scratch3, scratch2);
        field.modSub(scratch1, scratch2, scratch1);
        field.modSub(scratch1, coeffB, scratch1);
	    
    	if(MultiPrecisionMath.equals(scratch1, field.getZero())) return true;
    	return false;
	}
	
	/**
	 * Jacobian doubling of a into b: with S = 4xy^2 and M = 3x^2 + a*z^4, the new x is M^2 - 2S,
	 * the new y is M(S - x') - 8y^4, and the new z is 2yz. The neutral point has y zero, so
	 * doubling it stays neutral; multiplyAndAdd relies on this in its first iteration.
	 */
	void doublePoint(CurvePoint a, CurvePoint b){
        // a zero second coordinate doubles to the neutral point
        if (MultiPrecisionMath.equals(a.getY(), field.getZero())) {
            ByteCodec2.copyRightAligned(field.getZero(), b.getX());
            ByteCodec2.copyRightAligned(field.getZero(), b.getY());
            ByteCodec2.copyRightAligned(field.getMontR(), b.getZ());

            return;
        }

        // scratch5 = y^2 and scratch6 = 4*x*y^2 (the S term), the factor 4 coming from two
        // self-additions.
        field.montSqr(a.getY(), scratch5);
        field.montMul(a.getX(), scratch5, scratch6);
        field.modAdd(scratch6, scratch6, scratch6);
        field.modAdd(scratch6, scratch6, scratch6);

        // When the negated a-coefficient has degree 2 with low word 3, a is taken as -3, and
        // 3x^2+a*z^4 is computed as 3(x+z^2)(x-z^2) with one fewer multiplication.
        if (isSpecialCurve) {
            field.montSqr(a.getZ(), scratch8);
            field.modAdd(a.getX(), scratch8, scratch7);
            field.modSub(a.getX(), scratch8, scratch8);
            field.montMul(scratch7, scratch8, scratch7);
            field.modAdd(scratch7, scratch7, scratch8);
            field.modAdd(scratch7, scratch8, scratch7);
        } else {
            // General branch: scratch7 = 3x^2, scratch8 = a*z^4, and their sum M ends in scratch7.
            field.montSqr(a.getX(), scratch7);
            field.modAdd(scratch7, scratch7, scratch8);
            field.modAdd(scratch7, scratch8, scratch7);
            field.montSqr(a.getZ(), scratch8);
            field.montSqr(scratch8, scratch8);
            field.montMul(scratch8, coeffA, scratch8);
            field.modAdd(scratch7, scratch8, scratch7);
        }

        // The new third coordinate is 2*z*y; it is written before b.getY() is overwritten, so a
        // and b may be the same point.
        field.montSqr(scratch7, b.getX());
        // x' = M^2 - 2S, formed by subtracting S twice.
        field.modSub(b.getX(), scratch6, b.getX());
        field.modSub(b.getX(), scratch6, b.getX());
        field.montMul(a.getY(), a.getZ(), b.getZ());
        field.modAdd(b.getZ(), b.getZ(), b.getZ());
        // scratch5 goes from y^2 to y^4 and then to 8y^4 by three doublings. The result is parked
        // in b.getY() and later subtracted from M(S - x').
        field.montSqr(scratch5, scratch5);
        field.modAdd(scratch5, scratch5, scratch5);
        field.modAdd(scratch5, scratch5, scratch5);
        field.modAdd(scratch5, scratch5, b.getY());
        field.modSub(scratch6, b.getX(), scratch5);
        field.montMul(scratch7, scratch5, scratch5);
        field.modSub(scratch5, b.getY(), b.getY());
	}

    // sign == -1 adds the negated second point
    void addPoints(CurvePoint a, CurvePoint b, int sign, CurvePoint result){
        // b's third coordinate is never read, so b must already be normalized, as precompute and
        // buildFixedTable arrange. A neutral a gives b, negated as modulus - y when sign is -1. A
        // neutral b gives a unchanged, since the neutral point is its own negative.
        if (a.equals(identity)) {
            ByteCodec2.copyRightAligned(b.getX(), result.getX());
            ByteCodec2.copyRightAligned(b.getY(), result.getY());
            ByteCodec2.copyRightAligned(b.getZ(), result.getZ());
            if (sign == -1) {
                field.getNat().subtractInto(field.getModulus(), result.getY(), result.getY());
            }
            return;
        }
        if (b.equals(identity)) {
            ByteCodec2.copyRightAligned(a.getX(), result.getX());
            ByteCodec2.copyRightAligned(a.getY(), result.getY());
            ByteCodec2.copyRightAligned(a.getZ(), result.getZ());
            return;
        }
        // With H = x_b*z_a^2 - x_a (scratch9) and R = y_b*z_a^3 - y_a, the sum is x = R^2 - H^3 -
        // 2*x_a*H^2, y = R(x_a*H^2 - x) - y_a*H^3, z = z_a*H. scratch10 takes y_b*z_a^3, negated
        // when sign is -1 so the rest of the method only adds.
        field.montSqr(a.getZ(), scratch10);
        field.montMul(b.getX(), scratch10, scratch9);
        field.modSub(scratch9, a.getX(), scratch9);
        field.montMul(scratch10, a.getZ(), scratch10);
        field.montMul(b.getY(), scratch10, scratch10);
        if (sign == -1) {
            field.getNat().subtractInto(field.getModulus(), scratch10, scratch10);
        }
        // scratch11 = y_b' + y_a; when H is zero, this is zero exactly when the two y values are
        // opposite.
        field.modAdd(scratch10, a.getY(), scratch11);
        // the points are negatives of each other
        if (MultiPrecisionMath.equals(scratch9, field.getZero()) && MultiPrecisionMath.equals(scratch11, field.getZero())) {
            ByteCodec2.copyRightAligned(field.getZero(), result.getX());
            ByteCodec2.copyRightAligned(field.getZero(), result.getY());
            ByteCodec2.copyRightAligned(field.getMontR(), result.getZ());
            return;
        }
        // scratch10 now holds R; H and R both zero mean the same point, which the general formula
        // cannot add, so the work passes to doublePoint.
        field.modSub(scratch10, a.getY(), scratch10);
        // the points are equal
        if (MultiPrecisionMath.equals(scratch9, field.getZero()) && MultiPrecisionMath.equals(scratch10, field.getZero())) {
            doublePoint(a, result);
            return;
        }
        // scratch11 = H^2, scratch12 = H^3, then scratch11 = x_a*H^2.
        field.montSqr(scratch9, scratch11);
        field.montMul(scratch9, scratch11, scratch12);
        field.montMul(a.getX(), scratch11, scratch11);
        // Each coordinate of a is read for the last time before the matching coordinate of result
        // is written, so result may be a itself, as addDigit passes the accumulator both ways.
        field.montSqr(scratch10, result.getX());
        field.modSub(result.getX(), scratch12, result.getX());
        field.montMul(scratch12, a.getY(), result.getY());
        field.modAdd(scratch11, scratch11, scratch12);
        field.modSub(result.getX(), scratch12, result.getX());
        field.modSub(scratch11, result.getX(), scratch12);
        field.montMul(scratch10, scratch12, scratch12);
        field.modSub(scratch12, result.getY(), result.getY());
        field.montMul(a.getZ(), scratch9, result.getZ());
    }

    private void normalize(CurvePoint a){
        // The neutral point only has its third coordinate reset, so no inversion of its z is
        // attempted.
        if (a.equals(identity)) {
            ByteCodec2.copyRightAligned(field.getMontR(), a.getZ());
            return;
        }
        // Same scaling as normalizeBatch for a single point: y gets 1/z^3, x gets 1/z^2.
        field.modInverse(a.getZ(), scratch13);
        field.montMul(a.getY(), scratch13, a.getY());
        field.montSqr(scratch13, scratch13);
        field.montMul(a.getX(), scratch13, a.getX());
        field.montMul(a.getY(), scratch13, a.getY());
        ByteCodec2.copyRightAligned(field.getMontR(), a.getZ());
    }

    // normalizes several points with a single inversion
    void normalizeBatch(CurvePoint[] points, int offset, int count, int[][] products){
        // Montgomery's trick on points[offset] to points[offset + count - 1]: products[i] first
        // holds z_0*...*z_i, and one inversion of the full product is then peeled back. For count
        // 3: products = z0, z0z1, z0z1z2 and inv = 1/(z0z1z2). Step i = 2 gives products[2] =
        // inv*z0z1 = 1/z2 and inv = 1/(z0z1). Step i = 1 gives 1/z1 and inv = 1/z0, stored in
        // products[0]. Needs count >= 1 and at least count rows.
        ByteCodec2.copyRightAligned(points[offset].getZ(), products[0]);
        for (int i = 1; i < count; i++) {
            field.montMul(points[i + offset].getZ(), products[i - 1], products[i]);
        }
        field.modInverse(products[count - 1], scratch14);
        for (int i = count - 1; i > 0; i--) {
            field.montMul(scratch14, products[i - 1], products[i]);
            // products[i] is formed before scratch14 absorbs z_i; in the other order it would come
            // out as one.
            field.montMul(scratch14, points[i + offset].getZ(), scratch14);
        }
        ByteCodec2.copyRightAligned(scratch14, products[0]);
        for (int i = 0; i < count; i++) {
            // Scales y by 1/z and then by 1/z^3 in total, and x by 1/z^2, so the third coordinate
            // becomes one.
            field.montMul(points[i + offset].getY(), products[i], points[i + offset].getY());
            field.montSqr(products[i], products[i]);
            field.montMul(points[i + offset].getX(), products[i], points[i + offset].getX());
            field.montMul(points[i + offset].getY(), products[i], points[i + offset].getY());
            ByteCodec2.copyRightAligned(field.getMontR(), points[i + offset].getZ());
        }
    }

    /**
     * The q side is passed as null, so only k*p is computed.
     */
    public void multiply(CurvePoint p, int[] k, CurvePoint result){
        multiplyAndAdd(p, k, null, null, result);
    }

    // result = k*p + l*q; a null point is skipped
    public void multiplyAndAdd(CurvePoint p, int[] k, CurvePoint q, int[] l, CurvePoint result){
        // bits, the bit length of the modulus, sets the comb span. Each side takes one of two
        // paths. With a comb table from getPrecomputed, digits are read straight from the scalar.
        // Without one, the scalar is recoded into width-5 signed digits and a table of odd
        // multiples is built. Both sides then share one doubling per loop step.
        int bits = MultiPrecisionMath.bitLength(field.getModulus());
        int digitsA = 0;
        int digitsB = 0;
        MultiPrecisionMath nat = field.getNat();
        CurvePoint[] fixedA = null;
        CurvePoint[] fixedB = null;
        if (p != null) {
            fixedA = p.getPrecomputed();
        }
        if (q != null) {
            fixedB = q.getPrecomputed();
        }
        if (p != null && fixedA == null) {
            nat.toSignedDigits(k, WINDOW_WIDTH, lookupA);
            // Index bitLength(k) is also visited, one above the highest bit of k: for k = 7, the
            // loop runs over indices 3 down to 0.
            digitsA = MultiPrecisionMath.bitLength(k);
            // p is converted into tmpPoint1 only to compare it with tableA[0], which precompute
            // left as p in Montgomery form with third coordinate one; a match skips rebuilding the
            // table.
            field.toMont(p.getX(), tmpPoint1.getX());
            field.toMont(p.getY(), tmpPoint1.getY());
            // reuse the table when it was built for the same point
            if (!tmpPoint1.equals(tableA[0])) {
                precompute(p, tableA);
            }
        }
        if (q != null && fixedB == null) {
            field.getNat().toSignedDigits(l, WINDOW_WIDTH, lookupB);
            digitsB = MultiPrecisionMath.bitLength(l);
            // The q table is rebuilt on every call; only tableA has the reuse test.
            precompute(q, tableB);
        }
        int spanA = 0;
        int spanB = 0;
        int widthA = 0;
        int widthB = 0;
        if (p != null && fixedA != null) {
            // A comb table of 2^w entries has a length whose bit length is w + 1, so width is w,
            // and span = ceil(bits / width). For 16 entries on a 256-bit modulus: width 4, span
            // 64, and column indices 63 down to 0.
            widthA = MultiPrecisionMath.bitLengthOfInt(fixedA.length) - 1;
            spanA = (bits + widthA - 1) / widthA;
            digitsA = spanA - 1;
        }
        if (q != null && fixedB != null) {
            widthB = MultiPrecisionMath.bitLengthOfInt(fixedB.length) - 1;
            spanB = (bits + widthB - 1) / widthB;
            digitsB = spanB - 1;
        }
        // top is the larger of the two indices, so the shorter side sees extra leading steps; the
        // fixed path skips indices at or above its span.
        int top = digitsA > digitsB ? digitsA : digitsB;
        // The accumulator starts as the neutral point: x and y are zero (getZero), and the
        // third coordinate is the Montgomery one.
        ByteCodec2.copyRightAligned(field.getZero(), result.getX());
        ByteCodec2.copyRightAligned(field.getZero(), result.getY());
        ByteCodec2.copyRightAligned(field.getMontR(), result.getZ());
        for (int i = top; i >= 0; i--) {
            // Doubling the neutral starting value leaves it neutral, since its y is zero.
            doublePoint(result, result);
            if (p != null) {
                addDigit(result, k, fixedA, spanA, widthA, lookupA, tableA, i);
            }
            if (q != null) {
                addDigit(result, l, fixedB, spanB, widthB, lookupB, tableB, i);
            }
        }
        // The point is made affine first and then taken out of Montgomery form, so the third
        // coordinate ends as fromMont of the Montgomery one, which is 1.
        normalize(result);
        field.fromMont(result.getX(), result.getX());
        field.fromMont(result.getY(), result.getY());
        field.fromMont(result.getZ(), result.getZ());
        // The digit arrays and the scratch buffers of doublePoint, addPoints, normalize and
        // normalizeBatch are zeroed, so values derived from k and l do not stay in the instance
        // after the call.
        ByteCodec2.clearArray(lookupA);
        ByteCodec2.clearArray(lookupB);
        ByteCodec2.clearArray(scratch5);
        ByteCodec2.clearArray(scratch6);
        ByteCodec2.clearArray(scratch7);
        ByteCodec2.clearArray(scratch8);
        ByteCodec2.clearArray(scratch9);
        ByteCodec2.clearArray(scratch10);
        ByteCodec2.clearArray(scratch11);
        ByteCodec2.clearArray(scratch12);
        ByteCodec2.clearArray(scratch13);
        ByteCodec2.clearArray(scratch14);
    }

    /**
     * Adds the contribution of digit position index to acc. With a comb table, bit j of the digit
     * is bit index + j*span of k, and fixed[digit] holds the sum of 2^(j*span)*P over the set bits
     * j.
     */
    private void addDigit(CurvePoint acc, int[] k, CurvePoint[] fixed, int span, int width, int[] naf, CurvePoint[] table, int index){
        if (fixed != null) {
            if (index >= span) {
                return;
            }
            // gather the comb bits of the scalar for this column
            int digit = 0;
            // Word top holds bits 0 to 31 of k, so bit b lives in k[top - (b >>> 5)] at position b
            // & 31, since Java masks an int shift count to five bits.
            int top = k.length - 1;
            int bit;
            // The scan starts at the highest tooth, index + (width - 1)*span, and drops by span
            // while that bit lies past the last word of k. For example, width 4, span 64 and index
            // 5 read bits 197, 133, 69 and 5 into digit = b197*8 + b133*4 + b69*2 + b5.
            for (bit = index + (width - 1) * span; (bit >>> 5) > top; bit -= span) {}
            for (; bit >= 0; bit -= span) {
                digit = (digit << 1) | ((k[top - (bit >>> 5)] >>> bit) & 1);
            }
            addPoints(acc, fixed[digit], 1, acc);
            digit = 0;
        } else if (naf[index] > 0) {
            addPoints(acc, table[(naf[index] - 1) >> 1], 1, acc);
        } else if (naf[index] < 0) {
            addPoints(acc, table[(-naf[index] - 1) >> 1], -1, acc);
        }
    }

    // fills the table with the odd multiples p, 3p, ..., 15p
    private CurvePoint[] precompute(CurvePoint p, CurvePoint[] table){
        // The point enters in Montgomery form with third coordinate one and becomes entry 0. 2p is
        // normalized, because addPoints reads only x and y of its second argument, and then added
        // repeatedly: entry i = entry i-1 + 2p = (2i+1)p. Entries 1 to 7 are normalized in one
        // batch; entry 0 already is.
        field.toMont(p.getX(), tmpPoint2.getX());
        field.toMont(p.getY(), tmpPoint2.getY());
        ByteCodec2.copyRightAligned(field.getMontR(), tmpPoint2.getZ());
        ByteCodec2.copyRightAligned(tmpPoint2.getX(), table[0].getX());
        ByteCodec2.copyRightAligned(tmpPoint2.getY(), table[0].getY());
        ByteCodec2.copyRightAligned(tmpPoint2.getZ(), table[0].getZ());
        doublePoint(tmpPoint2, tmpPoint2);
        normalize(tmpPoint2);
        for (int i = 1; i < 8; i++) {
            addPoints(table[i - 1], tmpPoint2, 1, table[i]);
        }
        normalizeBatch(table, 1, 7, precompTable);
        return table;
    }

    public CurvePoint[] buildFixedTable(CurvePoint p, int width){
        // Builds a comb table for width w: entry d holds the sum of 2^(j*span)*P over the set bits
        // j of d, with span = ceil(bits / w), and bases[i] is P doubled (i+1)*span times. For w =
        // 4 on a 256-bit modulus: span 64, bases 2^64 P, 2^128 P and 2^192 P, and 16 entries.
        CurvePoint[] bases = new CurvePoint[width - 1];
        CurvePoint[] table = new CurvePoint[1 << width];
        int span = (MultiPrecisionMath.bitLength(field.getModulus()) + width - 1) / width;
        table[0] = new CurvePoint(field.getZero(), field.getZero(), field.getMontR());
        table[1] = new CurvePoint(field.getZero(), field.getZero(), field.getMontR());
        // Entry 1 is P itself in Montgomery form; its third coordinate is already the Montgomery
        // one.
        field.toMont(p.getX(), table[1].getX());
        field.toMont(p.getY(), table[1].getY());
        CurvePoint current = new CurvePoint(field.getZero(), field.getZero(), field.getMontR());
        ByteCodec2.copyRightAligned(table[1].getX(), current.getX());
        ByteCodec2.copyRightAligned(table[1].getY(), current.getY());
        for (int i = 0; i < width - 1; i++) {
            for (int j = 0; j < span; j++) {
                doublePoint(current, current);
            }
            bases[i] = new CurvePoint(current.getX(), current.getY(), current.getZ());
        }
        int[][] products = new int[bases.length][wordCount];
        // The bases are normalized before use because addPoints reads only x and y of its second
        // argument.
        normalizeBatch(bases, 0, bases.length, products);
        // Row i fills entries 2^i to 2^(i+1) - 1 from the lower entries by adding bases[i - 1].
        // With w = 4, entry 5 = entry 1 + bases[1] = P + 2^128 P.
        for (int i = 1; i < width; i++) {
            int step = 1 << i;
            CurvePoint base = bases[i - 1];
            for (int j = 0; j < step; j++) {
                table[step | j] = new CurvePoint(field.getZero(), field.getZero(), field.getMontR());
                addPoints(table[j], base, 1, table[step | j]);
            }
        }
        int[][] tableProducts = new int[table.length - 2][wordCount];
        // Entries 0 and 1 need no normalization, so only entries 2 onward go through the one batch
        // inversion.
        normalizeBatch(table, 2, table.length - 2, tableProducts);
        return table;
    }

    public byte[] encodeTable(CurvePoint[] table){
        // size is the modulus length in whole bytes (+ binds tighter than >>>): a 256-bit modulus
        // gives 32. For example, 16 entries and size 32 give 30 values, which is 960 bytes.
        int size = MultiPrecisionMath.bitLength(field.getModulus()) + 7 >>> 3;
        int length = table.length;
        // Stores x and y, each of size bytes, for entries 1 to length-1, so there are 2*(length-1)
        // values; entry 0 is the neutral point and is left out.
        byte[] out = new byte[size * ((length << 1) - 2)];
        int offset = 0;
        // Coordinates are written as held, so tables from buildFixedTable are stored in Montgomery
        // form, and decodeTable reads them back unchanged.
        for (int i = 1; i < length; i++) {
            CurvePoint point = table[i];
            System.arraycopy(ByteCodec2.intsToBytes(point.getX(), size), 0, out, offset, size);
            int next = offset + size;
            System.arraycopy(ByteCodec2.intsToBytes(point.getY(), size), 0, out, next, size);
            offset = next + size;
        }
        return out;
    }

    public CurvePoint[] decodeTable(byte[] data){
        int size = MultiPrecisionMath.bitLength(field.getModulus()) + 7 >>> 3;
        // Reverses the encodeTable length: data.length / size is 2^(w+1) - 2, plus 2 gives
        // 2^(w+1), whose bit length is w + 2. For example, 960 bytes with size 32 give 30 + 2 =
        // 32, bit length 6, width 4 and 16 entries.
        int width = MultiPrecisionMath.bitLengthOfInt(data.length / size + 2) - 2;
        // The length must be a whole number of 2*size bytes, and the width must be between 2 and
        // 21.
        if (data.length % (2 * size) == 0 && width >= 2 && width <= 21) {
            int count = 1 << width;
            int offset = 0;
            CurvePoint[] table = new CurvePoint[count];
            byte[] xBytes = new byte[size];
            byte[] zBytes = new byte[size];
            // Entry 0 is the shared neutral point object. The other entries get the Montgomery one
            // as third coordinate, matching the normalized entries that encodeTable wrote.
            table[0] = identity;
            for (int i = 1; i < count; i++) {
                System.arraycopy(data, offset, xBytes, 0, size);
                int[] x = ByteCodec2.bytesToInts(xBytes, wordCount);
                int next = offset + size;
                System.arraycopy(data, next, zBytes, 0, size);
                int[] z = ByteCodec2.bytesToInts(zBytes, wordCount);
                offset = next + size;
                table[i] = new CurvePoint(x, z, field.getMontR());
            }
            return table;
        }
        throw new IllegalArgumentException("illegal size of precomputations");
    }

    CurvePoint[] scaleTable(CurvePoint[] table, int[] factor){
        // Entry 0, the neutral point, is dropped, so scaled[i] comes from table[i + 1]. Each
        // coordinate is taken out of Montgomery form and then combined with factor by mulReduce of
        // a second field built on the same modulus. The third coordinates keep the Montgomery one
        // they got at construction.
        int count = table.length - 1;
        MontgomeryField plainField = new MontgomeryField(field.getModulus());
        CurvePoint[] scaled = new CurvePoint[count];
        for (int i = 0; i < count; i++) {
            scaled[i] = new CurvePoint(field.getZero(), field.getZero(), field.getMontR());
        }
        for (int i = 0; i < count; i++) {
            field.fromMont(table[i + 1].getX(), scaled[i].getX());
            field.fromMont(table[i + 1].getY(), scaled[i].getY());
            plainField.mulReduce(scaled[i].getX(), factor, scaled[i].getX());
            plainField.mulReduce(scaled[i].getY(), factor, scaled[i].getY());
        }
        return scaled;
    }
}
