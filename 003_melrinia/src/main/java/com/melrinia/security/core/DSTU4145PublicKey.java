package com.melrinia.security.core;

public final class DSTU4145PublicKey {
	
	private DSTU4145ECParams	params;
	private AffinePoint point;
	private byte[] encodedX = null;
	private byte[] encodedY = null;
	private byte[] compressed = null;
	
	public DSTU4145PublicKey(DSTU4145ECParams params_, byte[] encoded)
	{
		// Arithmetics in the field GF(2^m)
		FieldArithmetic fa = new FieldArithmetic(params_);
		
		// Number of the words is the field
		int fieldWords = fa.wordCount();
		
		// m is the greatest power of f(x)
		int m = params_.getFieldPoly()[0];
		
		int a = params_.getA(); 
		long[] b = params_.getCurveWords();
		
		// Get affine X-coordinate from the encoded key
		long[] affX = LongArrayUtil.fromBytes(encoded, fieldWords);
		
		// Both checks are needed: the encoded length must fit in fieldWords 64-bit words, and the
		// value must have no bit above degree m of the field polynomial.
		if (Utils.byteLength(encoded) > (fieldWords << 3)
			|| LongArrayUtil.bitLength(affX) > m)
			throw new IllegalArgumentException("invalid compressed public key specified");
		
		// When x is zero, y is taken from b alone, and no choice bit is used.
		long[] affY = new long[fieldWords];
		// special case if x == 0
		if (LongArrayUtil.equals(affX, fa.zero()))
			fa.reduce(b, affY);
		else
		{
			// The low bit of the encoded x carries the choice of y; it is read before x is changed
			// back below.
			int k = LongArrayUtil.testBit(affX, 0);
			
			// in the case of ONB
			if (params_.isONB())
			{
				// Get trace of polynomial representation of x
				int z = 0;
				// Sums all m bits of x in the polynomial layout, with the highest word stored
				// first, to get the trace.
				for (int i = m - 1; i >= 0; i--) {
					z ^= affX[fieldWords - 1 - (i >>> 6)] >>> i;
				}

				z &= 1;
				// The trace of the real x must equal the curve coefficient a, so a mismatch means
				// the stored low bit was flipped to carry k and must be undone.
				if (z != a) {
					FieldArithmetic.add(affX, fa.one(), affX);
				}
				
				// Get x in the polynomial basis
				params_.toOptimalBasis(fa, affX);
			}
			else // in the case of TRB
			{
				int z = fa.lowBit(affX);
				
				if (z != a)
					FieldArithmetic.add(affX, fa.one(), affX);
			}
			
			// Calculate x + b * x^(-2)
			long[] t0 = new long[fieldWords];
			long[] t1 = new long[fieldWords];
			fa.square(affX, t1);
			fa.multiply(affX, t1, t0); //  x^3
			
			if (a == 1) {
				FieldArithmetic.add(t0, t1, t0);
			}
			
			FieldArithmetic.add(t0, b, t0); 
			
			// t1 still holds x^2 here; inverting it turns (x^3 + a*x^2 + b) into x + a + b*x^(-2).
			fa.invert(t1, t1); 
			fa.multiply(t0, t1, t0); 
			
			// Solve quadratic equation
			if (!fa.solveQuadratic(t0, affY))
				throw new IllegalArgumentException("invalid compressed public key specified");
			
			// Set the correct bit for y
			int tempY = fa.lowBit(affY);
			// solveQuadratic gives z with z^2 + z = t0; both z and z+1 solve it, and the one whose
			// low bit equals k is chosen before y = x*z.
			if (tempY == k) {
				fa.multiply(affX, affY, affY);
			} else {
				FieldArithmetic.add(affY, fa.one(), affY);
				fa.multiply(affY, affX, affY);
			}
		}
		
		// Create the result point of the curve
		point = new AffinePoint(affX, affY);
		params = params_;
		
		// Save the compressed representation of the public key
		compressed = Utils.justifyArray(encoded, ((params_.getFieldPoly()[0] + 7)  >>> 3));
	}
	
	public DSTU4145PublicKey(DSTU4145ECParams params_, byte[] x, byte[] y)
	{
		BinaryCurveMultiplier fm = new BinaryCurveMultiplier(params_);
		
		// Number of the words is the field
		int fieldWords = fm.getFieldOrder();
		
		// m is the greatest power of f(x)
		int m = params_.getFieldPoly()[0];
		
		// Get affine X-coordinate from the encoded key
		long[] affX = LongArrayUtil.fromBytes(x, fieldWords);
		
		if (LongArrayUtil.bitLength(affX) > m || Utils.byteLength(x) > (fieldWords << 3))
			throw new IllegalArgumentException("public key X-coordinate is not an element of GF(2^m)");
		
		// Get affine Y-coordinate from the encoded key
		long[] affY = LongArrayUtil.fromBytes(y, fieldWords);
		
		if (LongArrayUtil.bitLength(affY) > m || Utils.byteLength(y) > (fieldWords << 3))
			throw new IllegalArgumentException("public key Y-coordinate is not an element of GF(2^m)");
		
		// Create the result point of the curve
		point = new AffinePoint(affX, affY);
		
		// The point is kept in the internal basis, so on optimal-normal-basis curves both
		// coordinates are converted before the order check.
		if (params_.isONB()) {
			params_.toOptimalBasis(fm.getField(), point.getX());
			params_.toOptimalBasis(fm.getField(), point.getY());
		}
		
		// Rejects coordinates that are field elements but do not give a point with the expected
		// order.
		if (!fm.hasOrder(point))
			throw new IllegalArgumentException("public key is not a point on the elliptic curve");
		
		params = params_;
		
		// Save the representation of the public key
		int fieldLength = ((params_.getFieldPoly()[0] + 7)  >>> 3);
		encodedX = Utils.justifyArray(x, fieldLength);
		encodedY = Utils.justifyArray(y, fieldLength);
	}
	
	// Constructor for translating native point interface to Java API
	DSTU4145PublicKey(DSTU4145ECParams params_, AffinePoint point_)
	{
		params = params_;
		point = point_;
	}
	
	/**
	 * Returns a copy each time, so callers cannot change the cached encoding.
	 */
	public final synchronized byte[] getX() {
		if (encodedX == null) {
			int fieldLength = ((params.getFieldPoly()[0] + 7)  >>> 3);
			
			if (params.isONB()) {
				FieldArithmetic fa = new FieldArithmetic(params);
				long[] encodedX_ = new long[fa.wordCount()];
				LongArrayUtil.copy(point.getX(), encodedX_);
				
				params.fromOptimalBasis(fa, encodedX_);
				encodedX = LongArrayUtil.toBytes(encodedX_, fieldLength);
			} else
				encodedX = LongArrayUtil.toBytes(point.getX(), fieldLength);
		}
		
		return Utils.copy(encodedX);
	}
	
	public final synchronized byte[] getY() {
		if (encodedY == null) {
			int fieldLength = ((params.getFieldPoly()[0] + 7)  >>> 3);
			
			if (params.isONB()) {
				FieldArithmetic fa = new FieldArithmetic(params);
				long[] encodedY_ = new long[fa.wordCount()];
				LongArrayUtil.copy(point.getY(), encodedY_);
				
				params.fromOptimalBasis(fa, encodedY_);
				encodedY = LongArrayUtil.toBytes(encodedY_, fieldLength);
			} else
				encodedY = LongArrayUtil.toBytes(point.getY(), fieldLength);
		}
		
		return Utils.copy(encodedY);
	}
	
	public final synchronized byte[] getCompressed() {
		if (compressed == null) {
			FieldArithmetic fa = new FieldArithmetic(params);
			int fieldLength = ((params.getFieldPoly()[0] + 7)  >>> 3);
			
			// If x is zero
			if (LongArrayUtil.equals(point.getX(), fa.zero())) {
				compressed = new byte[fieldLength];
				return Utils.copy(compressed);
			}
			
			// Calculate y / x
			long[] F = new long[fa.wordCount()];
			fa.invert(point.getX(), F);
			fa.multiply(F, point.getY(), F);
			
			if (params.isONB()) {
				compressed = getX();
				// The last byte holds the low bit; it is set to match the low bit of y/x so the
				// decoder can pick y.
				if ((compressed[compressed.length - 1] & 1) != fa.lowBit(F))
					compressed[compressed.length - 1] ^= 1;
			} else {
				// In the trinomial basis the same choice bit is written into bit 0 of x.
				if (LongArrayUtil.testBit(point.getX(), 0) != fa.lowBit(F)) {
					FieldArithmetic.add(point.getX(), fa.one(), F);
					compressed = LongArrayUtil.toBytes(F, fieldLength);
				} else {
					compressed = LongArrayUtil.toBytes(point.getX(), fieldLength);
				}
			}
		}
		
		return Utils.copy(compressed);
	}
	
	public final synchronized void setWindowSize(int windowSize) {
		
		// A window count of zero drops any stored precomputation instead of building one.
		int windowCount = Utils.getWidthByOptLevel(windowSize);
		
		if (windowCount != 0) {
			
			BinaryCurveMultiplier fm = new BinaryCurveMultiplier(params);
			
			AffinePoint[] precomputation
				= fm.precomputeWindows(point, Utils.getWidthByOptLevel(windowSize));
			
			point.setPrecomputed(precomputation);
		} else
			point.setPrecomputed(null);
	}
	
	public final synchronized void setPrecomputed(byte[] encoded) {
		if (encoded != null) {
			BinaryCurveMultiplier fm =
				new BinaryCurveMultiplier(params);
			
			point.setPrecomputed(fm.decodePrecomputation(encoded));
		} else
			point.setPrecomputed(null);
	}
	
	/**
	 * Returns null when no precomputation is set.
	 */
	public final synchronized byte[] getPrecomputed() {
		AffinePoint[] precomputation;
		
		if ((precomputation = point.getPrecomputed()) != null) {
			BinaryCurveMultiplier fm = new BinaryCurveMultiplier(params);
			return fm.encodePrecomputation(precomputation);
		} else
			return null;
	}
	
	public final DSTU4145ECParams getParams() {
		return params;
	}
	
	final AffinePoint getPoint() {
		return point;
	}
}
