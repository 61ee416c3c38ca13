/*
 * Holds the prime-field curve values p, a, b and order q together with a base point, and shares
 * instances through a static cache keyed by curve. createFromBytes parses the values, checks the
 * curve only the first time that curve is seen, and checks each new base point. It then returns
 * either an equal cached instance or the new one. Field elements are 16 int limbs, so each
 * coordinate encodes to 64 bytes. A window table for the base point can be built, loaded from
 * bytes or exported; each of these runs under the instance lock and attaches the table to the base
 * point.
 */
package com.melrinia.security.core;

import java.util.Hashtable;
import java.util.Vector;

public final class EllipticCurveParameters extends IntArrayQuadruple {
	/**
	 * Curve used by DEFAULT_PARAMETERS and also its key in instanceCache, so createFromBytes with
	 * equal curve values skips curve validation.
	 */
	private static final IntArrayQuadruple defaultCurve;

	/**
	 * Coordinates are held as 16 int limbs each; DEFAULT_PARAMETERS is built from this point
	 * directly, without going through validateBasePoint.
	 */
	private static final CurvePoint defaultBasePoint = new CurvePoint(new int[] {
			617716934, 1165159984, -208224402, -1141015956, 1377022899,
			-687506232, 637079699, -1500719262, -44015342, 1657635725,
			-961148249, -286784286, -1949808233, 2141991860, -1255083599,
			539265690 }, new int[] { 733156004, 1003671150, 218236435,
			-933778211, -809564642, -1847201085, -215726142, 1509137196,
			-2085939859, 2012301675, -135580847, -504476093, -602269511,
			455369739, 1841009355, 450705182 });

	/**
	 * Built in the static block below rather than through createFromBytes, so it is registered
	 * without validation.
	 */
	public static final EllipticCurveParameters DEFAULT_PARAMETERS;
	static {
		defaultCurve = new IntArrayQuadruple(
				new byte[] { 69, 49, -84, -47, -2, 0, 35, -57, 85, 13, 38, 123,
						107, 47, -18, -128, -110, 43, 20, -78, -1, -71, 15, 4,
						-44, -21, 124, 9, -75, -46, -47, 93, -15, -40, 82, 116,
						26, -12, 112, 74, 4, 88, 4, 126, -128, -28, 84, 109, 53,
						-72, 51, 111, -84, 34, 77, -40, 22, 100, -69, -11, 40,
						-66, 99, 115 },
				new byte[] { 7 },
				new byte[] { 28, -1, 8, 6, -93, 17, 22, -38, 41, -40, -49,
						-91, 78, 87, -21, 116, -117, -59, -13, 119, -28, -108,
						0, -3, -41, -120, -74, 73, -20, -95, -84, 67, 97, -125,
						64, 19, -78, -83, 115, 34, 72, 10, -119, -54, 88, -32,
						-49, 116, -68, -98, 84, 12, 42, -35, 104, -105, -6,
						-48, -93, 8, 79, 48, 42, -36 }, new byte[] { 69, 49,
						-84, -47, -2, 0, 35, -57, 85, 13, 38, 123, 107, 47, -18,
						-128, -110, 43, 20, -78, -1, -71, 15, 4, -44, -21, 124,
						9, -75, -46, -47, 93, -88, 47, 45, 126, -53, 29, -70,
						-57, 25, -112, 92, 94, -20, -60, 35, -15, -40, 110, 37,
						-19, -66, 35, -59, -107, -42, 68, -86, -15, -121, -26,
						-26, -33 }, 16);
		DEFAULT_PARAMETERS = new EllipticCurveParameters(defaultCurve,
				defaultBasePoint);
	}

	/**
	 * Byte length of one encoded field element: 16 limbs of 4 bytes gives 64. This value bounds
	 * the coordinate length checks in createFromBytes and sizes the output of the base-point
	 * getters.
	 */
	public static int getFieldSize() {
		return 64;
	}

	/**
	 * Maps each curve to a Vector of parameter sets that share it; lookups rely on
	 * IntArrayQuadruple equality and hashing. Static initialisers run in source order, so this
	 * field must stay above the block that registers the default.
	 */
	private static Hashtable instanceCache = new Hashtable();

	static {
		// Runs only after instanceCache exists; called from the earlier static block,
		// registerInstance would find a null table.
		registerInstance(defaultCurve, DEFAULT_PARAMETERS);
	}

	/**
	 * Appends params to the list for its curve, creating the list on first use; it does no
	 * duplicate check, and createFromBytes searches for equal entries before appending.
	 */
	private static void registerInstance(final IntArrayQuadruple curve,
			final EllipticCurveParameters params) {
		final Vector vector;
		if ((vector = (Vector) instanceCache.get(curve)) == null) {
			final Vector v;
			(v = new Vector()).addElement(params);
			instanceCache.put(curve, v);
		} else {
			vector.addElement(params);
		}
	}

	/**
	 * Only assigned in the constructor; its precomputed table is replaced by setWindowSize and
	 * loadPrecomputed.
	 */
	private CurvePoint basePoint;

	/**
	 * Private, so instances come only from createFromBytes or DEFAULT_PARAMETERS.
	 */
	private EllipticCurveParameters(final IntArrayQuadruple curve,
			final CurvePoint basePoint) {
		super(curve);
		this.basePoint = basePoint;
	}

	public static EllipticCurveParameters createFromBytes(final byte[] p,
			final byte[] a, final byte[] b, final byte[] q, final byte[] px,
			final byte[] py) {
		// Curve values are parsed into 16-limb arrays here; their ranges are checked later by
		// validateCurveParameters.
		final IntArrayQuadruple curve = new IntArrayQuadruple(p, a, b, q, 16);
		// Coarse length test before the point is parsed into 16 limbs: anything longer than 64
		// bytes is rejected here, while a value that fits but is not below p is caught by
		// validateBasePoint.
		if (Utils.byteLength(px) > getFieldSize()) {
			throw new IllegalArgumentException(
					"base point X-coordinate doesn't meet condition 0 <= Px < p");
		}
		if (Utils.byteLength(py) > getFieldSize()) {
			throw new IllegalArgumentException(
					"base point Y-coordinate doesn't meet condition 0 < Py < p");
		}
		final CurvePoint basePoint = new CurvePoint(px, py, 16);
		EllipticCurveParameters params = new EllipticCurveParameters(curve,
				basePoint);
		final Vector vector;
		// First time this curve is seen: both curve and point are checked before registration, so
		// a failing curve never enters the cache.
		if ((vector = (Vector) instanceCache.get(curve)) == null) {
			params.validateCurveParameters();
			params.validateBasePoint();
			registerInstance(curve, params);
		} else {
			// Curve already registered: the list is searched newest first for an instance with the
			// same curve and base point, and that instance is returned so callers share its
			// precomputation. Otherwise only the new point is checked and appended.
			for (int i = vector.size() - 1; i >= 0; --i) {
				final EllipticCurveParameters cachedParams;
				if (params.equals(cachedParams = (EllipticCurveParameters) vector
						.elementAt(i))) {
					return cachedParams;
				}
			}
			params.validateBasePoint();
			vector.addElement(params);
		}
		return params;
	}

	public final byte[] getBasePointXBytes() {
		// Encodes the X limbs into getFieldSize() = 64 bytes.
		return Utils.toByteArray(basePoint.getX(), getFieldSize());
	}

	public final byte[] getBasePointYBytes() {
		return Utils.toByteArray(basePoint.getY(), getFieldSize());
	}

	final CurvePoint getBasePoint() {
		return basePoint;
	}

	/**
	 * Rejects the curve unless p is probably prime, 0 < a, b < p, the sum below is non-zero, q has
	 * 508 to 512 bits and is probably prime, p differs from q times the cofactor, and no power of
	 * p up to the 131st is 1 mod q. One Montgomery field is built over p and another over q. ts1,
	 * ts2 and products are reused scratch space.
	 */
	private void validateCurveParameters() {
		final MontgomeryField montField = new MontgomeryField(getLimbsA());
		final MontgomeryField orderField = new MontgomeryField(getLimbsD());
		final int[] p = getLimbsA();
		final int[] a = getLimbsB();
		final int[] b = getLimbsC();
		final int[] q = getLimbsD();
		final int[] ts1 = new int[16];
		final int[] ts2 = new int[16];
		final int[] products = new int[32];

		int i;
		if (!MultiPrecisionMath.isProbablePrime(p)) {
			throw new IllegalArgumentException("parameter p is composite");
		}
		if ((MultiPrecisionMath.bitLength(a) == 0)
				|| (MultiPrecisionMath.compareMagnitude(a, p) >= 0)) {
			throw new IllegalArgumentException(
					"condition 0 < a < p is not met");
		}
		if ((MultiPrecisionMath.bitLength(b) == 0)
				|| (MultiPrecisionMath.compareMagnitude(b, p) >= 0)) {
			throw new IllegalArgumentException(
					"condition 0 < b < p is not met");
		}
		// This computes 4a^3 + 27b^2 mod p. The 27 is written into limb 15, the lowest, of a zeroed
		// array, and a^3 is doubled twice to give 4a^3 before the sum.
		montField.square(b, ts2);
		Utils.copy(montField.getMontOne(), ts1);
		ts1[15] = 27;
		montField.multiplyMod(ts2, ts1, ts2);
		montField.square(a, ts1);
		montField.multiplyMod(ts1, a, ts1);
		montField.addMod(ts1, ts1, ts1);
		montField.addMod(ts1, ts1, ts1);
		montField.addMod(ts1, ts2, ts2);
		if (MultiPrecisionMath.bitLength(ts2) == 0) {
			throw new IllegalArgumentException(
					"condition 4a^3+27b^2 != 0(mod p) is not met");
		}
		// The bit length must lie in 508..512 inclusive; for example, a 511-bit q passes and a
		// 507-bit q fails.
		if ((i = MultiPrecisionMath.bitLength(q)) < 508 || i > 512) {
			throw new IllegalArgumentException(
					"condition 2^508 < q < 2^512 is not met");
		}
		if (!MultiPrecisionMath.isProbablePrime(q)) {
			throw new IllegalArgumentException("parameter q is not prime");
		}
		final int[] cofactor = computeCofactor();
		// products has 32 limbs so it can hold the double-width product of q and the cofactor.
		montField.getNatOps().multiplyWords(q, cofactor, products);
		if (MultiPrecisionMath.equals(p, products)) {
			throw new IllegalArgumentException(
					"condition p != q * cofactor is not met");
		}
		// p is copied into the 32-limb buffer so montgomeryReduce can take a double-width input
		// and bring p into the q field as ts1.
		Utils.copy(p, products);
		orderField.montgomeryReduce(products, ts1);
		Utils.copy(orderField.getOne(), ts2);
		// ts2 starts at the field's one and is multiplied by ts1 on each pass, so pass t holds the
		// t-th power of p; a bit length of 1 means that power equals 1, which fails the check.
		for (i = 0; i < 131; ++i) {
			orderField.multiplyMod(ts2, ts1, ts2);
			if (MultiPrecisionMath.bitLength(ts2) == 1) {
				throw new IllegalArgumentException(
						"condition p^t != 1(mod q) for t = 1, 2, ..., B, where B >= 131 is not met");
			}
		}

	}

	/**
	 * Checks Px < p and 0 < Py < p, then checks that the point satisfies the curve equation and
	 * that multiplying it by q gives the point at infinity. Both branches of createFromBytes call
	 * it, using an EcPointMultiplier built from this instance.
	 */
	private void validateBasePoint() {
		final EcPointMultiplier calc = new EcPointMultiplier(this);
		final int[] p = getLimbsA();
		final int[] q = getLimbsD();
		final int[] Px = basePoint.getX();
		final int[] Py = basePoint.getY();

		if (MultiPrecisionMath.compareMagnitude(Px, p) >= 0) {
			throw new IllegalArgumentException(
					"base point X-coordinate doesn't meet condition 0 <= Px < p");
		}

		if ((MultiPrecisionMath.bitLength(Py) == 0)
				|| (MultiPrecisionMath.compareMagnitude(Py, p) >= 0)) {
			throw new IllegalArgumentException(
					"base point Y-coordinate doesn't meet condition 0 < Py < p");
		}

		if (!calc.checkPoint(basePoint)) {
			throw new IllegalArgumentException(
					"base point is not on the elliptic curve");
		}

		// Receives the result of calc.multiply, which is then compared with the curve's infinity
		// point.
		final CurvePoint loopResult = new CurvePoint(calc.getField().getMontOne(),
				calc.getField().getMontOne());
		calc.multiply(basePoint, q, loopResult);
		if (!loopResult.equals(calc.getInfinity())) {
			throw new IllegalArgumentException(
					"base point order doesn't equal q");
		}
	}

	/**
	 * Maps the optimisation level to a window width. A width of 0 drops any table; any other width
	 * computes a fresh table from the base point and attaches it. Because createFromBytes hands
	 * out cached instances, every holder of the same parameters sees the table.
	 */
	public final synchronized void setWindowSize(final int size) {
		final int windowBits;

		if ((windowBits = Utils.getWidthByOptLevel(size)) != 0) {
			final CurvePoint[] precPoints;
			final EcPointMultiplier calc = new EcPointMultiplier(this);
			precPoints = calc.precomputeWindows(basePoint, Utils.getWidthByOptLevel(size));

			basePoint.setPrecomputed(precPoints);
		} else {
			basePoint.setPrecomputed(null);
		}
	}

	/**
	 * Accepts a table encoded by getPrecomputedBytes; null drops the current table.
	 */
	public final synchronized void loadPrecomputed(final byte[] buffer) {
		CurvePoint[] precPoints;

		if (buffer != null) {
			final EcPointMultiplier calc = new EcPointMultiplier(this);
			// Entry 1 of the decoded table must be the base point in Montgomery form. Its
			// coordinates are converted back and compared with basePoint, so a table made for
			// another point is rejected before it is attached.
			precPoints = calc.decodePrecomp(buffer);
			final CurvePoint tempPoint = new CurvePoint(precPoints[1].getX(),
					precPoints[1].getY());
			calc.getField().fromMontgomery(tempPoint.getX(), tempPoint.getX());
			calc.getField().fromMontgomery(tempPoint.getY(), tempPoint.getY());
			if (!basePoint.equals(tempPoint)) {
				throw new IllegalArgumentException(
						"precomputations are not for current base point");
			}
			basePoint.setPrecomputed(precPoints);
		} else {
			basePoint.setPrecomputed(null);
		}
	}

	/**
	 * Returns null when no table is attached, for example after setWindowSize with a level that
	 * maps to width 0.
	 */
	public final synchronized byte[] getPrecomputedBytes() {
		final CurvePoint[] precPoints;

		if ((precPoints = basePoint.getPrecomputed()) != null) {
			final EcPointMultiplier calc = new EcPointMultiplier(this);
			return calc.encodePrecomp(precPoints);
		}
		return null;
	}

	/**
	 * Two instances are equal only when their curve values and base points match; createFromBytes
	 * uses this to find cached instances.
	 */
	@Override
	public final boolean equals(final Object otherObject) {
		final EllipticCurveParameters otherParams;

		if (otherObject == this) {
			return true;
		}

		if (!(otherObject instanceof EllipticCurveParameters)) {
			return false;
		}
		otherParams = (EllipticCurveParameters) otherObject;

		if (!super.equals(otherParams)) {
			return false;
		}

		if (otherParams.basePoint.equals(basePoint) == false) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Combines the curve hash and the point hash with factor 31, so equal instances hash
		// alike.
		return super.hashCode() * 31 + basePoint.hashCode();
	}

}
