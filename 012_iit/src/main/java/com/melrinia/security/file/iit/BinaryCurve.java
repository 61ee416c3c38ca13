/*
 * Builds and checks elliptic curves over the binary field GF(2^m), given either by a field
 * polynomial or, for degrees looked up in FieldParamTable, in normal-basis form with conversion
 * tables. CurveParams holds the field polynomial, coefficients a and b, and the base-point order
 * n, and lazily builds two per-degree tables that multiplyByBasisPowers and multiplyByBasisTable
 * use to change an element's representation. BinaryCurve pairs such parameters with a base point
 * and its fixed-length byte coordinates. Static initialization creates a fixed set of curves and
 * files them in a registry keyed by parameter equality. getInstance validates unknown parameters,
 * decompresses the caller's base point, then interns it: it returns an equal registered curve or
 * validates the base point and registers the new one.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.FieldOrderFactors;
import com.melrinia.security.core.FieldParamTable;
import com.melrinia.security.token.melrinia.integra.BigIntArrays;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Two curves are equal when their parameters match and their base-point byte coordinates match,
 * which is the test intern relies on to hand back a shared registered instance.
 */
final public class BinaryCurve {

	/**
	 * equals and hashCode look only at a, the polynomial exponents, the b bytes and the order, so
	 * bWords and the normal-basis tables never affect registry lookup; the two cached tables are
	 * built once per instance and then shared by every curve using these parameters.
	 */
	static final class CurveParams {

		public CurveParams() {
		}

		/**
		 * Degree-only form: the polynomial and normal-basis tables come from FieldParamTable, and
		 * b is converted in place. For m = 173, wordCount = (173 + 63) >>> 6 = 3 longs, b is fixed
		 * to (173 + 7) >>> 3 = 22 bytes and n to 6 ints.
		 */
		public CurveParams(int m, int a, byte[] b, byte[] n) {
			wordCount = (m + 63) >>> 6;
			// Both checks allow 8 bytes per long word, so for m = 163 up to 24 significant bytes
			// pass here; validate later applies the exact bound of m bits to b and to the order.
			if (Asn1Codec.significantByteCount(b) > 8 * wordCount)
				throw new IllegalArgumentException(
						"parameter b is not an element of GF(2^m)");
			if (Asn1Codec.significantByteCount(n) > 8 * wordCount)
				throw new IllegalArgumentException(
						"bit length EC order must not be greater than GF order");
			curveA = a;
			curveB = Asn1Codec.toFixedBytes(b, (m + 7) >>> 3);
			order = Asn1Codec.bytesToInts(n, 2 * wordCount);
			// Rows used below: [0] packed 9-bit index values, [1] polynomial exponents, [2] and
			// [3] the two basis tables; a null result means the degree is not supported.
			long[][] params = FieldParamTable.lookup(m);
			if (params == null)
				throw new IllegalArgumentException("field order is not acceptable");
			// A non-null normalBasisType is what isOptimalNormalBasis, getFieldPolynomial and
			// validate use to tell the normal-basis form from the polynomial form.
			normalBasisType = BinaryCurve.toNineBitWords(params[0]);
			fieldPolynomial = new int[params[1].length];
			for (int i = 0; i < params[1].length; i++)
				fieldPolynomial[i] = (int) params[1][i];
			basisTableA = params[2];
			basisTableB = params[3];
			GF2mField f = new GF2mField(fieldPolynomial);
			bWords = BigIntArrays.fromBytes(curveB, wordCount);
			// basisTableA must already be assigned, because the squaring table built on first use
			// is seeded from it; afterwards bWords holds converted b while curveB keeps the bytes
			// as given.
			multiplyByBasisPowers(f, bWords);
		}

		/**
		 * Polynomial-basis form: fp lists exponents highest first with fp[0] = m, normalBasisType
		 * stays null, and bWords is b read directly without any basis conversion.
		 */
		public CurveParams(int[] fp, int a, byte[] b, byte[] n) {
			wordCount = (fp[0] + 63) >>> 6;
			if (Asn1Codec.significantByteCount(b) > 8 * wordCount)
				throw new IllegalArgumentException(
						"parameter b is not an element of GF(2^m)");
			if (Asn1Codec.significantByteCount(n) > 8 * wordCount)
				throw new IllegalArgumentException(
						"bit length EC order must not be greater than GF order");
			fieldPolynomial = Asn1Codec.copyInts(fp);
			curveA = a;
			curveB = Asn1Codec.toFixedBytes(b, (fp[0] + 7) >>> 3);
			bWords = BigIntArrays.fromBytes(curveB, wordCount);
			order = Asn1Codec.bytesToInts(n, 2 * wordCount);
		}

		/**
		 * Form used by the static normal-basis curves: b and its already converted word form bw
		 * arrive separately, so no conversion runs and nothing is range-checked here.
		 */
		public CurveParams(int m, int a, long[] b, long[] bw, int[] n) {
			wordCount = (m + 63) >>> 6;
			curveA = a;
			// (bitLength + 7) >>> 3 is the minimal byte count, so a 170-bit b gives 22 bytes; getB
			// pads it back to the field's byte length on output.
			curveB = BigIntArrays.toBytes(b, (BigIntArrays.bitLength(b) + 7) >>> 3);
			bWords = bw;
			order = n;
			long[][] params = FieldParamTable.lookup(m);
			normalBasisType = BinaryCurve.toNineBitWords(params[0]);
			fieldPolynomial = new int[params[1].length];
			for (int i = 0; i < params[1].length; i++)
				fieldPolynomial[i] = (int) params[1][i];
			basisTableA = params[2];
			basisTableB = params[3];
		}

		/**
		 * Word-based polynomial form used by the static curve blocks; fp is stored as passed and
		 * curveB is derived from bw at its minimal byte length.
		 */
		public CurveParams(int[] fp, int a, long[] bw, int[] n) {
			wordCount = (fp[0] + 63) >>> 6;
			fieldPolynomial = fp;
			curveA = a;
			bWords = bw;
			order = n;
			curveB = BigIntArrays.toBytes(bw,
					(BigIntArrays.bitLength(bw) + 7) >>> 3);
		}

		/**
		 * Rewrites a in place as the XOR of table rows A^(2^i), where A is basisTableA, each row
		 * chosen by one bit of a read from bit m−1 downward; this expands coordinates taken over
		 * the conjugates A, A^2, A^4, and so on.
		 */
		final void multiplyByBasisPowers(GF2mField f, long[] a) {
			int m = f.getExponents()[0];
			int numWords = f.getWordCount();
			// The lock makes the first caller build the table once; row i is the square of row
			// i−1, so row i holds basisTableA raised to 2^i.
			synchronized (this) {
				if (sqrTableCache == null) {
					sqrTableCache = new long[m][];
					sqrTableCache[0] = basisTableA;
					for (int i = 1; i < m; i++) {
						sqrTableCache[i] = new long[numWords];
						f.square(sqrTableCache[i - 1], sqrTableCache[i]);
					}
				}
			}
			long[] c = new long[numWords];
			// i counts rows while k walks a's bits downward, so bit m−1 selects row 0 and bit 0
			// selects row m−1; with only bit m−1 set, c ends equal to basisTableA.
			for (int i = 0, k = m - 1; i < m; i++, k--) {
				// Words are stored most significant first, so bit k lives in word numWords−1−(k
				// >>> 6); Java masks long shift counts to six bits, so >>> k reaches bit k mod 64
				// of that word, e.g. k = 70 reads word numWords−2 shifted by 6.
				long u = (a[numWords - 1 - (k >>> 6)] >>> k) & 1L;
				long[] t = sqrTableCache[i];
				// u is 0 or 1, so each step copies bit j of the selected row into c only when a's
				// bit was set, and XOR accumulates the rows.
				for (int j = 0; j < m; j++)
					c[numWords - 1 - (j >>> 6)] ^= (u & (t[numWords - 1
							- (j >>> 6)] >>> j)) << j;
			}
			// The result goes into a only after every bit of a has been read, since writing
			// earlier would corrupt later selections; c is then wiped.
			BigIntArrays.copyAligned(c, a);
			Asn1Codec.clearLongs(c);
		}

		/**
		 * Rewrites a in place using a second table whose rows are built by repeated products with
		 * basisTableB, reading a's bits from bit 0 upward and each row bit-reversed.
		 */
		final void multiplyByBasisTable(GF2mField f, long[] a) {
			int m = f.getExponents()[0];
			int numWords = f.getWordCount();
			synchronized (this) {
				if (mulTableCache == null) {
					long[] t = basisTableB;
					mulTableCache = new long[m][];
					// Row 0 starts all ones and is cut to the low m bits, so every one of the m
					// coordinates is set.
					mulTableCache[0] = new long[numWords];
					for (int i = 0; i < numWords; i++)
						mulTableCache[0][i] = -1L;
					BigIntArrays.truncate(mulTableCache[0], m);
					for (int i = 1; i < m; i++) {
						mulTableCache[i] = new long[numWords];
						long[] t1 = mulTableCache[i - 1];
						long[] t2 = mulTableCache[i];
						// Each new row is computed from a copy of the previous row (t3) and of
						// basisTableB (t4), with bit indices wrapping modulo deg.
						int deg = fieldPolynomial[0];
						int words = (deg + 63) >> 6;
						long[] t3 = new long[words];
						long[] t4 = new long[words];
						BigIntArrays.copyAligned(t1, t3);
						BigIntArrays.copyAligned(t, t4);
						for (int j = 0; j < deg; j++) {
							int x = 0;
							// normalBasisType supplies 2·deg−1 offsets: a pair for each k below
							// deg−1 and a single one at index 2·deg−2, handled after this loop;
							// with deg = 5, k = 3 and j = 4, the t3 bit read is (3 + 4 + 1) % 5 =
							// 3.
							for (int k = 0; k < deg - 1; k++)
								x ^= (BigIntArrays.testBit(t4,
										(int) (normalBasisType[2 * k] + j + 1L) % deg)
										^ BigIntArrays.testBit(t4,
												(int) (normalBasisType[2 * k + 1] + j + 1L) % deg))
										& BigIntArrays.testBit(t3, (k + j + 1) % deg);
							x ^= BigIntArrays.testBit(t4,
									(int) (normalBasisType[2 * deg - 2] + j + 1L) % deg)
									& BigIntArrays.testBit(t3, (deg - 1 + j + 1) % deg);
							// x is the parity bit for output position j, placed into the fresh
							// zero row at the same word layout as the input.
							t2[words - 1 - (j >>> 6)] ^= (long) x << j;
						}
					}
				}
			}
			long[] c = new long[numWords];
			// Unlike multiplyByBasisPowers, bit i of a selects row i directly, and bit m−1−j of
			// that row lands in bit j of c, so each row is read reversed.
			for (int i = 0; i < m; i++) {
				long[] t2 = mulTableCache[i];
				long u = (a[numWords - 1 - (i >>> 6)] >>> i) & 1L;
				int j, k;
				for (j = 0, k = m - 1; j < m; j++, k--)
					c[numWords - 1 - (j >>> 6)] ^= (u & (t2[numWords - 1
							- (k >>> 6)] >>> k))  << j;
			}
			BigIntArrays.copyAligned(c, a);
			Asn1Codec.clearLongs(c);
		}

		/**
		 * bWords and the normal-basis tables are not compared, so parameters built by different
		 * constructors can still match as registry keys.
		 */
		@Override
		public final boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj instanceof CurveParams) {
				CurveParams cp = (CurveParams) obj;
				if (curveA != cp.curveA)
					return false;
				if (!IntModMath.equalTo(fieldPolynomial,
						cp.fieldPolynomial))
					return false;
				if (!IntModMath.bytesEqual(curveB, cp.curveB))
					return false;
				if (!IntModMath.equalTo(order, cp.order))
					return false;
				return true;
			} else
				return false;
		}

		@Override
		public final int hashCode() {
			// Consistent with equals because equal parameters have equal orders; the three
			// 179-degree parameter sets share one order and so share a hash bucket.
			return IntModMath.hashOf(order);
		}

		/**
		 * Runs the checks in order and throws on the first failure; getInstance calls it only for
		 * parameters not already registered.
		 */
		static void validate(CurveParams p) {
			long[] b = p.bWords;
			int m = p.fieldPolynomial[0];
			GF2mField f = new GF2mField(p.fieldPolynomial);
			IntModMath s = f.getScratch();
			// Polynomial shape and primitivity are checked only in polynomial form; normal-basis
			// parameters take their polynomial from FieldParamTable.
			if (p.normalBasisType == null) {
				// Exponents must strictly decrease, so { 163, 7, 6, 3, 0 } passes and { 163, 6, 7,
				// 3, 0 } fails.
				for (int i = 1; i < p.fieldPolynomial.length; i++)
					if (p.fieldPolynomial[i - 1] <= p.fieldPolynomial[i])
						throw new IllegalArgumentException(
								"representation of field polynomial is incorrect");
				if (p.fieldPolynomial.length != 3
						&& p.fieldPolynomial.length != 5)
					throw new IllegalArgumentException(
							"field polynomial must be trinomial or pentanomial");
				if (!BinaryCurve.isPrimitive(f, p.fieldPolynomial))
					throw new IllegalArgumentException(
							"field polynomial is not primitive");
			}
			if (p.curveA != 0 && p.curveA != 1)
				throw new IllegalArgumentException(
						"parameter a must be 0 or 1");
			if (BigIntArrays.bitLength(b) > m)
				throw new IllegalArgumentException(
						"parameter b is not an element of GF(2^m)");
			if (BigIntArrays.bitLength(b) == 0)
				throw new IllegalArgumentException("parameter b is zero");
			// Applies only when the order is held in a single int word; longer arrays are bounded
			// by the later comparisons instead.
			if (p.order.length == 1 && p.order[0] <= 2)
				throw new IllegalArgumentException(
						"parameter n must be greater than 2");
			if (!IntModMath.isProbablePrime(p.order))
				throw new IllegalArgumentException(
						"base point order must be prime");
			if (IntModMath.bitLength(p.order) > m)
				throw new IllegalArgumentException(
						"bit length EC order must not be greater than GF order");
			// Uses fieldPolynomial[0] as m, the same degree the bit-length checks above use.
			if (!BinaryCurve.checkMenezesOkamoto(s, p.order, p.fieldPolynomial[0]))
				throw new IllegalArgumentException(
						"Menezes-Okamoto-Vanstoune condition is not met");
			// t and y get 2·wordCount ints, the same length as the order built by the byte
			// constructors, so compareTo sees aligned arrays.
			int[] t = new int[p.wordCount << 1];
			int[] y = new int[p.wordCount << 1];
			IntModMath.shiftRightBits(s.getOne(), 160, t);
			IntModMath.shiftRightBits(s.getOne(), p.fieldPolynomial[0], y);
			s.invert(y, y);
			// y becomes 4 * (y + 1); every addition must finish without carry
			if (2 * (2 * s.addWithCarry(y, s.getOne(), y) + s.addWithCarry(y, y, y))
					+ s.addWithCarry(y, y, y) <= 0
					&& IntModMath.compareTo(p.order, t) >= 0
					&& IntModMath.compareTo(p.order, y) >= 0)
				return;
			throw new IllegalArgumentException(
					"condition n >= max(2^160, sqrt(2^(m + 4)) + 4) is not met");
		}

		/**
		 * Exponents of the field polynomial, highest first; element 0 is the degree m used
		 * throughout for bit and byte lengths.
		 */
		private int[] fieldPolynomial;
		/**
		 * Number of 64-bit words needed for m bits, e.g. 5 for m = 257.
		 */
		private int wordCount;
		private int curveA;
		/**
		 * b as bytes in the form given; compared by equals and returned, padded, by getB.
		 */
		private byte[] curveB;
		/**
		 * Base-point order as 32-bit words, most significant first, normally 2·wordCount long.
		 */
		private int[] order;
		/**
		 * b as field words, converted to the working representation for normal-basis parameters;
		 * used by the curve arithmetic through getBWords.
		 */
		private long[] bWords;
		private long[] basisTableA = null;
		private long[] basisTableB = null;
		/**
		 * 9-bit index values from toNineBitWords; null marks polynomial-basis parameters.
		 */
		private long[] normalBasisType = null;
		/**
		 * m rows each, built on first use of the matching multiply method and shared afterwards.
		 */
		private long[][] mulTableCache = null;
		private long[][] sqrTableCache = null;

	}

	/**
	 * Each fixed curve block follows one layout: polynomial exponents f, a, b as longs most
	 * significant first, and n as 2·wordCount ints; for degree 163 that is 3 longs and 6 ints.
	 */
	private static final CurveParams field163Params;
	static {
		int[] f = { 163, 7, 6, 3, 0 };
		int a = 1;
		long[] b = { 25759385670L, 3039305367783998354L,
				6801431705480944929L };
		int[] n = { 4, 0, 0, 179905, 736241197, 968683853 };
		field163Params = new CurveParams(f, a, b, n);
	}
	/**
	 * Point A becomes the basePoint of the curve kept private, and point B that of the public one,
	 * both over the same parameters.
	 */
	private static final ProjectivePoint basePoint163A;
	static {
		long[] x = { 30828560275L, -6252471286329572945L,
				-111314159704734688L };
		long[] y = { 575315001L, 5153573279446441311L,
				5384072195163291035L };
		basePoint163A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint163B;
	static {
		long[] x = { 12397862749L, -2932712505693953166L,
				3015996283523965886L };
		long[] y = { 15073214602L, -8335644244332717616L,
				4607428764749361722L };
		basePoint163B = new ProjectivePoint(x, y);
	}
	/**
	 * The encoded point is null, so xBytes and yBytes are taken from the base point itself.
	 */
	public final static BinaryCurve curve163Public = new BinaryCurve(
			field163Params, basePoint163B, null);
	static private BinaryCurve curve163Private = new BinaryCurve(
			field163Params, basePoint163A, null);

	private static final CurveParams field167Params;
	static {
		int[] f = { 167, 6, 0 };
		int a = 1;
		long[] b = { 476268391203L, 581375153209969161L,
				3526780515086663084L };
		int[] n = { 63, -1, -1, -20178, -1127753742, -1611173857 };
		field167Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint167A;
	static {
		long[] x = { 7523676952L, 1752969445768858635L,
				-1772594148711036693L };
		long[] y = { 453603315472L, 1525851118544520018L,
				-8219602391391431060L };
		basePoint167A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint167B;
	static {
		long[] x = { 524512809848L, 7667406025247492669L,
				3509045187187952980L };
		long[] y = { 409262040696L, 2021771778737657561L,
				-8154833770284476136L };
		basePoint167B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve167Public = new BinaryCurve(
			field167Params, basePoint167B, null);
	static private BinaryCurve curve167Private = new BinaryCurve(
			field167Params, basePoint167A, null);

	private static final CurveParams field173Params;
	static {
		int[] f = { 173, 10, 2, 1, 0 };
		int a = 0;
		long[] b = { 18165409514649L, -2652688973583448773L,
				-4960838772926957607L };
		int[] n = { 2048, 0, 0, 1612622, 1734372920, 633022513 };
		field173Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint173A;
	static {
		long[] x = { 7435025588362L, -8454918793609104977L,
				7758116407448570824L };
		long[] y = { 7586171245375L, -1212000065851086614L,
				-8079133565273891640L };
		basePoint173A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint173B;
	static {
		long[] x = { 5309022182348L, 7975294692401229741L,
				6231453021204875722L };
		long[] y = { 18370057545801L, -5605636427786091893L,
				-576640948178939487L };
		basePoint173B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve173Public = new BinaryCurve(
			field173Params, basePoint173B, null);
	static private BinaryCurve curve173Private = new BinaryCurve(
			field173Params, basePoint173A, null);

	private static final CurveParams field179Params;
	static {
		int[] f = { 179, 4, 2, 1, 0 };
		int a = 1;
		long[] b = { 1309383147726403L, 8011772745012691427L,
				3243744318170511120L };
		int[] n = { 262143, -1, -1, -4619882, 70647386, -1237174545 };
		field179Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint179A;
	static {
		long[] x = { 758717990850524L, -4243295705922133221L,
				-927135247279043711L };
		long[] y = { 1178362820198616L, 3250430202400681434L,
				3726985072667246381L };
		basePoint179A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint179B;
	static {
		long[] x = { 1893389059573323L, 3157706983751582107L,
				-6226993501537796861L };
		long[] y = { 668211921388252L, -1439374516814706774L,
				-69391783421003106L };
		basePoint179B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve179Public = new BinaryCurve(
			field179Params, basePoint179B, null);
	static private BinaryCurve curve179Private = new BinaryCurve(
			field179Params, basePoint179A, null);

	private static final CurveParams field191Params;
	static {
		int[] f = { 191, 9, 0 };
		int a = 1;
		long[] b = { 8919500150063247044L, -3059898479858318849L,
				2873375895962188803L };
		int[] n = { 1073741824, 0, 0, 1772583370, -1042629529,
				-1997060273 };
		field191Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint191;
	static {
		long[] x = { 8160826777643712330L, 8724218851934910901L,
				-4396359349787987671L };
		long[] y = { 3009563808046237207L, -1160362797140568326L,
				-7632530937924089638L };
		basePoint191 = new ProjectivePoint(x, y);
	}
	/**
	 * Both 191 curves use the same parameters and point, so they compare equal; intern scans from
	 * the end of the vector and therefore finds curve191Public, registered later.
	 */
	public final static BinaryCurve curve191Public = new BinaryCurve(
			field191Params, basePoint191, null);
	public final static BinaryCurve curve191Other = new BinaryCurve(
			field191Params, basePoint191, null);

	private static final CurveParams field233Params;
	static {
		int[] f = { 233, 9, 4, 1, 0 };
		int a = 1;
		long[] b = { 452912566421L, 7445915591711286434L,
				2005596026949044739L, 2786201423598406956L };
		int[] n = { 256, 0, 0, 0, 1304948, -416314775, 570629414,
				63955159 };
		field233Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint233A;
	static {
		long[] x = { 264924913652L, -2322681505689660446L,
				5900192019285315862L, -5110986252971857284L };
		long[] y = { 581885447049L, -8251395032409564860L,
				-1788662688025962911L, -1091157134779302659L };
		basePoint233A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint233B;
	static {
		long[] x = { 274033092278L, -3605065938739793061L,
				4337377783954404135L, 2940854880402603670L };
		long[] y = { 672845363859L, 5500266157265209979L,
				-4982847904431356595L, 3656372720593898805L };
		basePoint233B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve233Public = new BinaryCurve(
			field233Params, basePoint233B, null);
	static private BinaryCurve curve233Private = new BinaryCurve(
			field233Params, basePoint233A, null);

	/**
	 * For m = 257, wordCount = (257 + 63) >>> 6 = 5, hence 5 longs for b and 10 ints for n.
	 */
	private static final CurveParams field257Params;
	static {
		int[] f = { 257, 12, 0 };
		int a = 0;
		long[] b = { 1L, -3534036590213634690L, 1799532024991851412L,
				-30357785459009658L, 2278516206172618256L };
		int[] n = { 0, 0, Integer.MIN_VALUE, 0, 0, 0, 1733894458,
				-243078777, -740198636, -1870838003 };
		field257Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint pointR2A;
	static {
		long[] x = { 0L, -1311470187853955981L, -1839655875665586691L,
				3668058240778757893L, -5589039563345877244L };
		long[] y = { 1L, -6139909388483018067L, 379931803445732198L,
				-5471570491003560658L, 7919429548838331066L };
		pointR2A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR2B;
	static {
		long[] x = { 0L, 3038222346454211436L, 6182639692948471296L,
				8846355865286002211L, 3794820196264447927L };
		long[] y = { 1L, 470296444864353348L, -6931894314853191422L,
				-1837138160269259881L, -8399163889990232849L };
		pointR2B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve257Public = new BinaryCurve(
			field257Params, pointR2B, null);
	public final static BinaryCurve curve257Private = new BinaryCurve(
			field257Params, pointR2A, null);

	private static final CurveParams field307Params;
	static {
		int[] f = { 307, 8, 4, 2, 0 };
		int a = 1;
		long[] b = { 1006911995852390L, -5402829309042934295L,
				5711293032152294114L, -2143426390206488432L,
				-4771280652764354373L };
		int[] n = { 262143, -1, -1, -1, -1, -4163134, -209560153,
				221843387, -1517759392, 1076017079 };
		field307Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint307A;
	static {
		long[] x = { 932935682572204L, -5709635616022739520L,
				-2188049213076069766L, -2402647930690556071L,
				4607902369394676606L };
		long[] y = { 1755839754958344L, 3635922603701552614L,
				-8926246934734458166L, -4105165294016827317L,
				-1973733067087160919L };
		basePoint307A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint307B;
	static {
		long[] x = { 588163745094953L, 1874100631470248689L,
				-3356317119317648888L, 8801048690450065268L,
				4346747891724989098L };
		long[] y = { 1646176871698987L, 9200485277892910190L,
				2911231712316318376L, -940446817885620290L,
				-8988996692778421600L };
		basePoint307B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve307Public = new BinaryCurve(
			field307Params, basePoint307B, null);
	static private BinaryCurve curve307Private = new BinaryCurve(
			field307Params, basePoint307A, null);

	private static final CurveParams field367Params;
	static {
		int[] f = { 367, 21, 0 };
		int a = 1;
		long[] b = { 74751939855024L, -5213211438008838811L,
				4919995037179144868L, -6464059461366265126L,
				-5117991803294025305L, -7542047803949100746L };
		int[] n = { 16384, 0, 0, 0, 0, 0, 10235915, 1973680770,
				1327645327, -762517375, 575008580, 77278537 };
		field367Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint367A;
	static {
		long[] x = { 48307928502557L, -8999195072944830792L,
				7376691107974115073L, 2645404085393465202L,
				-1347969231203814252L, 1883317212583307067L };
		long[] y = { 47082731665423L, 5119694571429024166L,
				-8922529422575393829L, 8760675007926925415L,
				-6946962281015851327L, 647631663117652990L };
		basePoint367A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint367B;
	static {
		long[] x = { 55295269000466L, -1113434015070628871L,
				6996758144416119784L, 1891525752778692153L,
				-5332804131418497160L, -4662853762313635423L };
		long[] y = { 1835452226372L, 8643989028859807687L,
				-470677127696930044L, 4200106612914177022L,
				3783493128339407290L, 2235217143667571728L };
		basePoint367B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve367Public = new BinaryCurve(
			field367Params, basePoint367B, null);
	static private BinaryCurve curve367Private = new BinaryCurve(
			field367Params, basePoint367A, null);

	private static final CurveParams field431Params;
	static {
		int[] f = { 431, 5, 3, 1, 0 };
		int a = 1;
		long[] b = { 4183571369834L, 8110915231595380007L,
				-4253282160175950401L, -465884162651410722L,
				-7540935875217304725L, 1778409218715044145L,
				1718866981999921907L };
		int[] n = { 16383, -1, -1, -1, -1, -1, -1, -4574859,
				1166018984, -1062787856, 797026954, 533442432,
				-653493611, 285541583 };
		field431Params = new CurveParams(f, a, b, n);
	}
	private static final ProjectivePoint basePoint431A;
	static {
		long[] x = { 20745903127946L, 8548332473486692657L,
				-8443372187705234668L, 4161218104511804899L,
				1077648306179453912L, 2915753318692145326L,
				-8488678456152491673L };
		long[] y = { 41925825616072L, 5472224357555516321L,
				-4291113112372200206L, -8372721531516316819L,
				-5015296172375921276L, -5627841541410185489L,
				4821084490047359556L };
		basePoint431A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint basePoint431B;
	static {
		long[] x = { 29011337664897L, 3720373217683937934L,
				271111015084948207L, 8284522725436709550L,
				5314946769323469136L, 6342902427197841049L,
				-199491242609048195L };
		long[] y = { 123926481027121L, -4470091190198944290L,
				7418644050402387444L, -8240951855368488597L,
				-8279804519764625765L, 2207128465286149602L,
				8230087390964755897L };
		basePoint431B = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve431Public = new BinaryCurve(
			field431Params, basePoint431B, null);
	static private BinaryCurve curve431Private = new BinaryCurve(
			field431Params, basePoint431A, null);

	/**
	 * Built from the degree alone, so FieldParamTable supplies the normal-basis tables; c is b's
	 * converted word form stored directly as bWords.
	 */
	private static final CurveParams field173AltParams;
	static {
		int a = 0;
		long[] b = { 4662154728217L, -847908143163680960L,
				-2168935003778287417L };
		long[] c = { 2125065680640L, -6435965125594972850L,
				1438798152247354546L };
		int[] n = { 2048, 0, 0, 1612622, 1734372920, 633022513 };
		field173AltParams = new CurveParams(173, a, b, c, n);
	}
	private static final ProjectivePoint pointR3A;
	static {
		long[] x = { 804714930821L, -373706957287220676L,
				349001696825350315L };
		long[] y = { 25934776894350L, -8294631180604351902L,
				-3959631297186680211L };
		pointR3A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR3B;
	static {
		long[] x = { 32052890577958L, 5179614777339868680L,
				8733219244801960095L };
		long[] y = { 3445126743377L, -3490450019702257136L,
				-5602320302800452921L };
		pointR3B = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR3C;
	static {
		long[] x = { 33509242504179L, 2697008415233315808L,
				8552741745172790464L };
		long[] y = { 25422165527938L, 3409455587612048693L,
				2738538656602977303L };
		pointR3C = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR3D;
	static {
		long[] x = { 11250860650560L, -8524677370900834025L,
				-3788017345366201770L };
		long[] y = { 387685150239L, 4612611597655149684L,
				-1073647191812158712L };
		pointR3D = new ProjectivePoint(x, y);
	}
	/**
	 * Here the second point supplies xBytes and yBytes, which equals, compression and validation
	 * use, while the first point is the basePoint used in arithmetic.
	 */
	public final static BinaryCurve curve173AltPublic = new BinaryCurve(
			field173AltParams, pointR3C, pointR3D);
	static private BinaryCurve curve173AltPrivate = new BinaryCurve(
			field173AltParams, pointR3A, pointR3B);

	private static final CurveParams field179AltParams = new CurveParams(179, // m
			1, // a
			new long[] { 194965511326618L, -4008006912470354462L,
					9133726709019652283L }, // b
			new long[] { 272791071937994L, -5300918948997347521L,
					-8514371675399123126L }, // b as field words
			new int[] { 262143, -1, -1, -4619882, 70647386, -1237174545 } // n
	);
	private static final ProjectivePoint pointT1A;
	static {
		long[] x = { 1249404621361137L, -1561751894980853952L,
				549088104053494505L };
		long[] y = { 143929457520698L, 6132096414049288573L,
				3495083450099751507L };
		pointT1A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointT1B;
	static {
		long[] x = { 980443186154724L, -7169717839296404293L,
				-5509782622045514080L };
		long[] y = { 1047866338056319L, -4184335209736990000L,
				-8007862088984343787L };
		pointT1B = new ProjectivePoint(x, y);
	}
	private static final CurveParams field179Alt2Params = new CurveParams(179, // m
			1, // a
			new long[] { 453680554825776L, -9109704910930000569L,
					-4021944904559965237L }, // b
			new long[] { 1346497346613987L, 3247611880815747543L,
					637760639757108960L }, // b as field words
			new int[] { 262143, -1, -1, -4619882, 70647386, -1237174545 } // n
	);
	private static final ProjectivePoint pointT2A;
	static {
		long[] x = { 2151601579228969L, -8267634314937738877L,
				-6134293612916872647L };
		long[] y = { 801253024609098L, 5199792831360558949L,
				-123027592338801427L };
		pointT2A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointT2B;
	static {
		long[] x = { 315839314547728L, 5147994671223643076L,
				-6031764368577042759L };
		long[] y = { 785459512133146L, -8781615669014326837L,
				2769194912717482812L };
		pointT2B = new ProjectivePoint(x, y);
	}
	/**
	 * The public curve uses the second 179 parameter set and the private one the first; they share
	 * degree, a and order but differ in b, so they are separate registry keys.
	 */
	public final static BinaryCurve curve179AltPublic = new BinaryCurve(
			field179Alt2Params, pointT2A, pointT2B);
	static private BinaryCurve curve179AltPrivate = new BinaryCurve(
			field179AltParams, pointT1A, pointT1B);

	private static final CurveParams field191AltParams = new CurveParams(191, // m
			1, // a
			new long[] { 703562434956978037L, 4181568864200136685L,
					-2942312864977678468L }, // b
			new long[] { 6812936873063696629L, -5982784165646633813L,
					-5934897711998410581L }, // b as field words
			new int[] { 1073741824, 0, 0, 1772583370, -1042629529,
					-1997060273 } // n
	);
	private static final ProjectivePoint pointT1AA;
	static {
		long[] x = { 536849980781516782L, -821235531430889300L,
				8359519367411935273L };
		long[] y = { 7160601654226225192L, 6557464499276266343L,
				7995552368692453866L };
		pointT1AA = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointT1AB;
	static {
		long[] x = { 2332226347509772096L, -6497968234348187218L,
				-8630953319167827160L };
		long[] y = { 3168500988432211665L, 3154413269598351852L,
				1249349618337288522L };
		pointT1AB = new ProjectivePoint(x, y);
	}
	private static final CurveParams field191Alt2Params = new CurveParams(191, // m
			1, // a
			new long[] { 1407124869913956074L, 8363137728400273371L,
					-5884625729955356936L }, // b
			new long[] { 4210306193157503695L, -1364921327913303534L,
					-835220795607798943L }, // b as field words
			new int[] { 1073741824, 0, 0, 1772583370, -1042629529,
					-1997060273 } // n
	);
	private static final ProjectivePoint pointT2AA;
	static {
		long[] x = { 2786426455214437072L, -8808024102873253400L,
				5430348815391207127L };
		long[] y = { 3368018561719442532L, -8565393709019577652L,
				6692639060536475267L };
		pointT2AA = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointT2AB;
	static {
		long[] x = { 8167806599874462892L, 5394823835879389519L,
				3094635669991818707L };
		long[] y = { 6333289593158639646L, -7564393531001995107L,
				3599815920823969470L };
		pointT2AB = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve191AltPublic = new BinaryCurve(
			field191Alt2Params, pointT2AA, pointT2AB);
	static private BinaryCurve curve191AltPrivate = new BinaryCurve(
			field191AltParams, pointT1AA, pointT1AB);

	private static final CurveParams field233AltParams = new CurveParams(233, // m
			1, // a
			new long[] { 553935476010L, 8082964860140528832L,
					1796555110089123059L, -6916437667101042034L }, // b
			new long[] { 1805274951062L, -51108663090019652L,
					-6580205870198626530L, 8292391541916039334L }, // b as field words
			new int[] { 256, 0, 0, 0, 1304948, -416314775, 570629414,
					63955159 } // n
	);
	private static final ProjectivePoint pointR4A;
	static {
		long[] x = { 1845349551561L, -4873621790389368865L,
				-2445982887412005491L, 8722632819544405998L };
		long[] y = { 1877556379216L, -5004673593013693024L,
				2523351668532648615L, -1815067000762096945L };
		pointR4A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR4B;
	static {
		long[] x = { 920788345152L, -3939315374592451854L,
				-5054061844035656789L, -8740432805273515369L };
		long[] y = { 1226881755623L, 6262833331791366741L,
				-7308369275359788321L, -4833780698932637717L };
		pointR4B = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR4C;
	static {
		long[] x = { 2171227369008L, 867269413550830913L,
				-3648297534105600521L, 5579328635887703380L };
		long[] y = { 807971314437L, 4708376314533615345L,
				7143934032251699495L, -940081227180834245L };
		pointR4C = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR4D;
	static {
		long[] x = { 689379707599L, 477131825960081138L,
				2130443647822944146L, -3028854452966026501L };
		long[] y = { 1776742968051L, 2797644645241296191L,
				7082512757083121569L, -4395248620806092155L };
		pointR4D = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve233AltPublic = new BinaryCurve(
			field233AltParams, pointR4C, pointR4D);
	static private BinaryCurve curve233AltPrivate = new BinaryCurve(
			field233AltParams, pointR4A, pointR4B);

	private static final CurveParams field431AltParams = new CurveParams(431, // m
			1, // a
			new long[] { 28008820784732L, -235283292243625747L,
					978529442763381481L, 9100198833829690786L,
					252207315350285149L, 7584550171307679631L,
					-3889975028237034633L }, // b
			new long[] { 89888065617888L, 7823341052057364900L,
					3580025197933209347L, 5415278312132476291L,
					-5368746264062219042L, -3286864284389718938L,
					5962225172782082127L }, // b as field words
			new int[] { 16383, -1, -1, -1, -1, -1, -1, -4574859,
					1166018984, -1062787856, 797026954, 533442432,
					-653493611, 285541583 } // n
	);
	private static final ProjectivePoint pointR5A;
	static {
		long[] x = { 126241225303787L, -765524493543802367L,
				6542714438852421330L, 8298002775257508768L,
				662325208743273940L, 9046209792501870469L,
				8867351730317476775L };
		long[] y = { 35084365588092L, 2518808264870374516L,
				-3557027669384964740L, -1360846969600241672L,
				8781867943771560120L, 3212110458701649551L,
				-794695485477842302L };
		pointR5A = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR5B;
	static {
		long[] x = { 75345787905210L, 120111690891288549L,
				-2060541132141847866L, -1268161517300304991L,
				7842645442550456945L, -5776446861450369194L,
				-180974457105968465L };
		long[] y = { 96150130619998L, 6401231215411185250L,
				4235400516519716712L, -753281849488054705L,
				-2835512234462169633L, 8068708148313121588L,
				-4243541827132738455L };
		pointR5B = new ProjectivePoint(x, y);
	}
	private static final CurveParams field431Alt2Params = new CurveParams(431, // m
			1, // a
			new long[] { 92339564950592L, 8070634091209124781L,
					2897932523621577209L, 4648007612381753062L,
					6797044610431397638L, -4186079368562121445L,
					-3026547563556793703L }, // b
			new long[] { 89325793467220L, 4962020573602612001L,
					7861349346540921579L, 7002510885962937315L,
					9085991639626645842L, -5825735570324950385L,
					-9130019144537846443L }, // b as field words
			new int[] { 16383, -1, -1, -1, -1, -1, -1, -4574859,
					1166018984, -1062787856, 797026954, 533442432,
					-653493611, 285541583 } // n
	);
	private static final ProjectivePoint pointR5C;
	static {
		long[] x = { 115309691980509L, 2004989287802568698L,
				3146366219732454765L, 4207000138459032926L,
				-30031254386553457L, -251885446462662311L,
				-5947920941928823467L };
		long[] y = { 65074835530028L, -6648368467238498956L,
				6450847415975530958L, 7125303489850594614L,
				2451792278945074984L, 1466653420045072030L,
				8031815752603019152L };
		pointR5C = new ProjectivePoint(x, y);
	}
	private static final ProjectivePoint pointR5D;
	static {
		long[] x = { 35322216643799L, -4097126142065161537L,
				-3116101365131355811L, 5646537940858951147L,
				-5367936496650633075L, 4531713582432794067L,
				652405920895786662L };
		long[] y = { 27357715870350L, -1186100796574798505L,
				-4085706834707372542L, -7728170562911043440L,
				4198244535946979549L, 9160727703370731930L,
				308927514331360685L };
		pointR5D = new ProjectivePoint(x, y);
	}
	public final static BinaryCurve curve431AltPublic = new BinaryCurve(
			field431Alt2Params, pointR5C, pointR5D);
	static private BinaryCurve curve431AltPrivate = new BinaryCurve(
			field431AltParams, pointR5A, pointR5B);

	private CurveParams params;
	/**
	 * Point in the form used by the curve arithmetic; for the paired static curves it may differ
	 * from the byte coordinates below.
	 */
	private ProjectivePoint basePoint;
	/**
	 * Fixed at (m + 7) >>> 3 bytes, these and yBytes define curve equality and feed
	 * validateBasePoint and getCompressedBasePoint.
	 */
	private byte[] xBytes = null;
	private byte[] yBytes = null;
	/**
	 * Filled on first call to getCompressedBasePoint under the instance lock.
	 */
	private byte[] compressedBasePoint = null;
	// known curves grouped by their parameters
	private static Hashtable<CurveParams, Vector<BinaryCurve>> registry = new Hashtable<>();

	static {
		// Private curves are registered before public ones, so in each vector a public curve sits
		// later and is found first by intern's backward scan.
		register(field163Params, curve163Private);
		register(field167Params, curve167Private);
		register(field173Params, curve173Private);
		register(field179Params, curve179Private);
		register(field191Params, curve191Other);
		register(field233Params, curve233Private);
		register(field257Params, curve257Private);
		register(field307Params, curve307Private);
		register(field367Params, curve367Private);
		register(field431Params, curve431Private);
		register(field173AltParams, curve173AltPrivate);
		register(field179AltParams, curve179AltPrivate);
		register(field191AltParams, curve191AltPrivate);
		register(field233AltParams, curve233AltPrivate);
		register(field431AltParams, curve431AltPrivate);
		register(field163Params, curve163Public);
		register(field167Params, curve167Public);
		register(field173Params, curve173Public);
		register(field179Params, curve179Public);
		register(field191Params, curve191Public);
		register(field233Params, curve233Public);
		register(field257Params, curve257Public);
		register(field307Params, curve307Public);
		register(field367Params, curve367Public);
		register(field431Params, curve431Public);
		register(field173AltParams, curve173AltPublic);
		register(field179Alt2Params, curve179AltPublic);
		register(field191Alt2Params, curve191AltPublic);
		register(field233AltParams, curve233AltPublic);
		register(field431Alt2Params, curve431AltPublic);
	}

	/**
	 * Appends the curve to the list for its parameters, creating the list on first use; duplicates
	 * are not filtered.
	 */
	private static void register(CurveParams curveParams, BinaryCurve curve) {
		Vector<BinaryCurve> vector;
		if ((vector = registry.get(curveParams)) == null) {
			Vector<BinaryCurve> created = new Vector<>();
			created.addElement(curve);
			registry.put(curveParams, created);
			return;
		}
		vector.addElement(curve);
	}

	// returns an already known equal curve, or validates and registers the given one
	private static BinaryCurve intern(BinaryCurve curve) {
		Vector<BinaryCurve> vector;
		// New parameters: the base point is checked and a fresh list started.
		if ((vector = registry.get(curve.params)) == null) {
			curve.validateBasePoint();
			register(curve.params, curve);
			return curve;
		}
		// Scans newest first and returns the registered instance, so callers share static curves;
		// only an unmatched curve is checked and appended.
		for (int i = vector.size() - 1; i >= 0; i--) {
			BinaryCurve known = vector.elementAt(i);
			if (curve.equals(known)) {
				return known;
			}
		}
		curve.validateBasePoint();
		vector.addElement(curve);
		return curve;
	}

	/**
	 * Leaves basePoint and the byte coordinates unset; getInstance fills them through
	 * decompressBasePoint before interning.
	 */
	private BinaryCurve(CurveParams params) {
		this.params = params;
	}

	/**
	 * Decodes the compressed point through PublicKey against this curve, so params must already be
	 * set; any IllegalArgumentException is replaced by one message about the field.
	 */
	private void decompressBasePoint(byte[] encoded) {
		try {
			PublicKey point = new PublicKey(this, encoded);
			basePoint = point.getPoint();
			// + binds tighter than >>>, so the length is (m + 7) >>> 3, e.g. 21 bytes for m = 163.
			xBytes = Asn1Codec.toFixedBytes(point.getEncodedX(), params.fieldPolynomial[0] + 7 >>> 3);
			yBytes = Asn1Codec.toFixedBytes(point.getEncodedY(), params.fieldPolynomial[0] + 7 >>> 3);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("compressed base point is not an element of GF(2^m)");
		}
	}

	public BinaryCurve() {
	}

	private BinaryCurve(CurveParams params, ProjectivePoint basePoint, ProjectivePoint encodedPoint) {
		this.params = params;
		this.basePoint = basePoint;
		if (encodedPoint == null) {
			xBytes = BigIntArrays.toBytes(basePoint.getXCoord(), params.fieldPolynomial[0] + 7 >>> 3);
			yBytes = BigIntArrays.toBytes(basePoint.getYCoord(), params.fieldPolynomial[0] + 7 >>> 3);
			return;
		}
		xBytes = BigIntArrays.toBytes(encodedPoint.getXCoord(), params.fieldPolynomial[0] + 7 >>> 3);
		yBytes = BigIntArrays.toBytes(encodedPoint.getYCoord(), params.fieldPolynomial[0] + 7 >>> 3);
	}

	/**
	 * Polynomial-form entry point: validate is skipped when equal parameters are already
	 * registered, and the base point is checked only inside intern for curves not yet known.
	 */
	public static BinaryCurve getInstance(int[] fieldPolynomial, int a, byte[] b, byte[] n, byte[] compressedPoint) {
		CurveParams curveParams = new CurveParams(fieldPolynomial, a, b, n);
		if (registry.get(curveParams) == null) {
			CurveParams.validate(curveParams);
		}
		BinaryCurve curve = new BinaryCurve(curveParams);
		curve.decompressBasePoint(compressedPoint);
		return intern(curve);
	}

	/**
	 * Degree-only form: the parameter lookup throws when FieldParamTable has no row for m, before
	 * any validation runs.
	 */
	public static BinaryCurve getInstance(int m, int a, byte[] b, byte[] n, byte[] compressedPoint) {
		CurveParams curveParams = new CurveParams(m, a, b, n);
		if (registry.get(curveParams) == null) {
			CurveParams.validate(curveParams);
		}
		BinaryCurve curve = new BinaryCurve(curveParams);
		curve.decompressBasePoint(compressedPoint);
		return intern(curve);
	}

	public final boolean isOptimalNormalBasis() {
		return params.normalBasisType != null;
	}

	/**
	 * Only polynomial-form parameters have exponents that callers may rely on.
	 */
	public final int[] getFieldPolynomial() {
		if (params.normalBasisType != null) {
			throw new IllegalStateException("parameters given in optimal normal basis");
		}
		return Asn1Codec.copyInts(params.fieldPolynomial);
	}

	public final int getA() {
		return params.curveA;
	}

	/**
	 * Pads or trims b to the field byte length, e.g. 21 bytes for m = 163.
	 */
	public final byte[] getB() {
		int length = params.fieldPolynomial[0] + 7 >>> 3;
		return Asn1Codec.toFixedBytes(params.curveB, length);
	}

	public final byte[] getOrder() {
		int length = params.fieldPolynomial[0] + 7 >>> 3;
		// The order is written at the field byte length, not its own length, which validate keeps
		// sufficient by bounding the order to m bits.
		return Asn1Codec.intsToBytes(params.order, length);
	}

	public final byte[] getCompressedBasePoint() {
		// Computed once from the byte coordinates and cached; later calls return it at the field
		// byte length.
		synchronized (this) {
			if (compressedBasePoint == null) {
				compressedBasePoint = new PublicKey(this, xBytes, yBytes).getEncodedCompressed();
			}
		}
		int length = params.fieldPolynomial[0] + 7 >>> 3;
		return Asn1Codec.toFixedBytes(compressedBasePoint, length);
	}

	// twice the byte length of the base point order
	public final int getSignatureLength() {
		// Parsed as ((bits + 7) >>> 3) << 1, so a 163-bit order gives 21 bytes doubled to 42.
		return IntModMath.bitLength(params.order) + 7 >>> 3 << 1;
	}

	/**
	 * These package accessors return the held arrays as they are.
	 */
	final int[] getExponents() {
		return params.fieldPolynomial;
	}

	final long[] getBWords() {
		return params.bWords;
	}

	final int[] getOrderWords() {
		return params.order;
	}

	final ProjectivePoint getBasePoint() {
		return basePoint;
	}

	/**
	 * Rebuilds a point from the byte coordinates, checks each fits in m bits, converts it for
	 * normal-basis parameters, and requires n times it to give the neutral point.
	 */
	private void validateBasePoint() {
		ProjectivePoint point;
		long[] x = (point = new ProjectivePoint(xBytes, yBytes, params.wordCount)).getXCoord();
		long[] y = point.getYCoord();
		int[] n = params.order;
		int m = params.fieldPolynomial[0];
		EllipticCurveMultiplier arithmetic = new EllipticCurveMultiplier(this);
		if (BigIntArrays.bitLength(x) > m) {
			throw new IllegalArgumentException("base point X-coordinate is not an element of GF(2^m)");
		}
		if (BigIntArrays.bitLength(y) > m) {
			throw new IllegalArgumentException("base point Y-coordinate is not an element of GF(2^m)");
		}
		if (isOptimalNormalBasis()) {
			// For normal-basis curves the coordinates from the bytes are converted to the working
			// form before use.
			multiplyByBasisPowers(arithmetic.getArithmetic(), x);
			multiplyByBasisPowers(arithmetic.getArithmetic(), y);
		}
		// The on-curve test is applied to the stored basePoint, while the order test below uses
		// the point rebuilt from bytes.
		if (!arithmetic.isOnCurve(basePoint)) {
			throw new IllegalArgumentException("base point doesn't belong to the elliptic curve");
		}
		ProjectivePoint result = new ProjectivePoint(arithmetic.getArithmetic().getZero(), arithmetic.getArithmetic().getZero());
		// The result starts at zero coordinates and receives n times the point.
		arithmetic.multiply(point, n, result);
		if (!result.equals(arithmetic.getNeutralPoint())) {
			throw new IllegalArgumentException("base point order is not equals n");
		}
	}

	final void multiplyByBasisPowers(GF2mField field, long[] value) {
		params.multiplyByBasisPowers(field, value);
	}

	final void multiplyByBasisTable(GF2mField field, long[] value) {
		params.multiplyByBasisTable(field, value);
	}

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof BinaryCurve)) {
			return false;
		}
		BinaryCurve other;
		// Parameters are compared first; the byte coordinates decide between curves sharing them.
		if (!(other = (BinaryCurve) o).params.equals(params)) {
			return false;
		}
		if (!IntModMath.bytesEqual(xBytes, other.xBytes)) {
			return false;
		}
		if (!IntModMath.bytesEqual(yBytes, other.yBytes)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		return 31 * params.hashCode() + basePoint.hashCode();
	}

	// splits a packed bit string into 9-bit values, last word first
	static long[] toNineBitWords(long[] packed) {
		int count;
		// Count is the bit length rounded up to whole 9-bit values, e.g. 18 bits gives (18 + 8) /
		// 9 = 2 values, filled from the end.
		long[] words = new long[count = (BigIntArrays.bitLength(packed) + 8) / 9];
		int shift = 0;
		int length = packed.length;
		while (--length >= 0) {
			// Short-circuit order matters: count is only decremented while a whole 9-bit value
			// still fits below bit 56 of the current word.
			for (; shift < 56 && --count >= 0; shift += 9) {
				words[count] = packed[length] >> shift & 0x1ffL;
			}
			if (--count >= 0) {
				// A shift of 64 would act as a shift of 0 under Java's masking of long shift
				// counts, so the low part is skipped and the whole value comes from the next word.
				if (shift != 64) {
					words[count] = packed[length] >>> shift & 0x1ffL;
				}
				// Leaves the number of high bits already taken; e.g. starting at 0, values sit at
				// 0, 9, …, 54, bit 63 spans words, and shift becomes 8 so 8 bits come from the
				// next word.
				shift -= 55;
				if (length > 0) {
					words[count] |= packed[length - 1] << 9 - shift & 0x1ffL;
				}
			}
		}
		return words;
	}

	// irreducibility test followed by a check that x has order 2^m - 1
	static boolean isPrimitive(GF2mField field, int[] exponents) {
		// Sets one bit per exponent, giving the polynomial as words with the most significant
		// first.
		long[] poly = new long[exponents[0] + 63 >>> 6];
		for (int i = 0; i < exponents.length; i++) {
			poly[poly.length - 1 - (exponents[i] >>> 6)] |= 1L << (exponents[i] & 0x3f);
		}
		IntModMath s = field.getScratch();
		int words;
		long[] power = new long[words = field.getWordCount()];
		long[] tmp = new long[words];
		int[] divisor = new int[2 * words];
		// power and x start at the polynomial x, written as 2.
		power[power.length - 1] = 2L;
		long[] x = new long[s.getOne().length / 2];
		long[] one = new long[s.getOne().length / 2];
		x[x.length - 1] = 2L;
		one[one.length - 1] = 1L;
		// Each round squares power to x^(2^i) and requires gcd(poly, x^(2^i) + x), left in tmp, to
		// be 1 for every i up to m/2.
		for (int i = 1; i <= exponents[0] / 2; i++) {
			field.square(power, power);
			GF2mField.add(power, x, tmp);
			field.gcd(poly, tmp, tmp, null, null);
			if (!BigIntArrays.equalValues(tmp, one)) {
				return false;
			}
		}
		// power is reused to hold 2^m, from which the group order 2^m − 1 is formed in 32-bit
		// words.
		BigIntArrays.shiftLeftInto(one, exponents[0], power);
		BigIntArrays.longsToInts(power, divisor);
		s.subtractWithBorrow(divisor, s.getOne(), divisor);
		int[] groupOrder = new int[4 * words];
		Asn1Codec.copyRightAligned(divisor, groupOrder);
		int[][] factors;
		// Degrees without an entry in the factor table are rejected, even when the polynomial
		// would qualify.
		if ((factors = FieldOrderFactors.forDegree(exponents[0])) == null) {
			throw new IllegalArgumentException("field order is not acceptable");
		}
		int[] quotient = new int[4 * words];
		// For each factor the quotient (2^m − 1) / factor is used as an exponent; x raised to it
		// must not be 1.
		for (int i = 0; i < factors.length; i++) {
			Asn1Codec.copyRightAligned(factors[i], divisor);
			s.divide(groupOrder, divisor, quotient, null);
			long[] result = tmp;
			BigIntArrays.copyAligned(one, result);
			// Square-and-multiply from the top bit of the quotient, reusing tmp as the result.
			for (int j = IntModMath.bitLength(quotient) - 1; j >= 0; j--) {
				field.square(result, result);
				if (IntModMath.testBit(quotient, j) == 1) {
					field.multiply(result, x, result);
				}
			}
			if (BigIntArrays.equalValues(result, one)) {
				return false;
			}
		}
		return true;
	}

	// fails if 2^(m*k) == 1 mod n for some k below 32
	static boolean checkMenezesOkamoto(IntModMath s, int[] n, int m) {
		int length;
		int[] power = new int[length = n.length];
		int[] step = new int[length];
		int[] product = new int[2 * length];
		Asn1Codec.copyRightAligned(s.getOne(), power);
		IntModMath.shiftRightBits(s.getOne(), m, step);
		Asn1Codec.copyRightAligned(step, product);
		s.divide(product, n, null, step);
		// After i rounds power equals step^i mod n, so exponents 1 through 31 are tested and a hit
		// on one fails the check.
		for (int i = 1; i < 32; i++) {
			s.multiply(power, step, product);
			s.divide(product, n, null, power);
			if (IntModMath.equalTo(power, s.getOne())) {
				return false;
			}
		}
		return true;
	}

}
