/*
 * Defines binary elliptic curves over GF(2^m) as a CurveParams set (field polynomial or
 * normal-basis degree, coefficients a and b, order n) plus a base point, interned so that equal
 * definitions share one instance. The static block enters the predefined curves into paramsCache
 * without validation. Each public factory builds a CurveParams, validates it only if no equal set
 * is cached, attaches a base point from coordinates or an encoding, and hands the curve to
 * internCurve, which checks the point only for a new curve. CurveParams lazily builds lock-guarded
 * multiplication and inversion tables for curves in optimal normal basis, which are marked by a
 * non-null reducedPoly.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.AffinePoint;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Binary elliptic curve over F<sub>2<sup>m</sup></sub> together with its base
 * point. Instances are interned in an internal cache keyed by curve
 * parameters.
 */
public final class BinaryEcCurve {

  /**
   * Parameter set that serves as the paramsCache key. equals compares coefA, fieldPoly, coefBBytes
   * and order but not coefBWords, and hashCode uses only order. Sets with the same order therefore
   * share a hash bucket and are told apart by equals.
   */
  static final class CurveParams {
    /**
     * Number of 64-bit words needed for m bits: (m+63)>>>6, so m=163 gives 3 and m=257 gives 5.
     * The order is held in twice as many 32-bit ints.
     */
    private int              wordCount;
    /**
     * Exponents of the field polynomial, highest first, with fieldPoly[0] equal to m; for example
     * {163, 7, 6, 3, 0}. For a normal-basis set it is filled from FieldPolyTable rather than
     * supplied.
     */
    private int[]            fieldPoly;
    private int              coefA;
    /**
     * Coefficient b as bytes. This is the form that equals compares and getCoefficientB returns.
     */
    private byte[]           coefBBytes;
    /**
     * Coefficient b as words, most significant word first. The degree-and-bytes constructor stores
     * it after multiplyInPlace; the other constructors store it as given.
     */
    private long[]           coefBWords;
    /**
     * Base point order n as 32-bit ints. The byte constructors size it to 2*wordCount, for example
     * 6 ints when m=163.
     */
    private int[]            order;
    // first row of the multiplication table (optimal normal basis)
    private long[]           basePowers = null;
    // base element used to build the inversion table (optimal normal basis)
    private long[]           baseWords = null;
    // field polynomial split into 9-bit digits; set only for optimal normal basis
    private long[]           reducedPoly = null;
    // tables built on first use
    private long[][]         invTable = null;
    /**
     * Row i holds the element obtained by squaring basePowers i times, for i from 0 to m-1.
     * multiplyInPlace creates the table on its first call.
     */
    private long[][]         mulTable = null;

    public CurveParams () { }

    /**
     * Normal-basis set from the degree m and byte coefficients. FieldPolyTable.lookup(m) must
     * return an entry, otherwise an IllegalArgumentException is thrown. The entry's four arrays
     * become reducedPoly (split into 9-bit digits), fieldPoly, basePowers and baseWords. b is then
     * transformed with multiplyInPlace, so basePowers must be set before that call.
     */
    public CurveParams (int m, int a, byte[] b, byte[] n) {
      wordCount = (m+63)>>>6;
      // Rejects b and n whose ByteArrays.byteBitLength exceeds 8*wordCount, before any table
      // lookup is done.
      if (ByteArrays.byteBitLength(b) > 8*wordCount)
        throw new IllegalArgumentException(
            "parameter b is not an element of GF(2^m)");
      if (ByteArrays.byteBitLength(n) > 8*wordCount)
        throw new IllegalArgumentException(
            "bit length EC order must not be greater than GF order");
      coefA = a;
      // Fits b to the field byte length (m+7)>>>3, which is 22 bytes for m=173, so that equals
      // compares encodings of one fixed length.
      coefBBytes = ByteArrays.fitBytes(b, (m+7)>>>3);
      order = ByteArrays.bytesToInts(n, wordCount<<1);

      long[] polyLongs[];
      if ((polyLongs = FieldPolyTable.lookup(m)) == null)
        throw new IllegalArgumentException(
            "field order is not acceptable");
      // Only degree-based construction sets reducedPoly, which is how isOptimalNormalBasis and
      // validateParams tell the two bases apart.
      reducedPoly = toNineBitDigits(polyLongs[0]);
      fieldPoly = new int[polyLongs[1].length];
      for (int i = 0; i < polyLongs[1].length; ++i)
        fieldPoly[i] = (int)polyLongs[1][i];
      basePowers = polyLongs[2];
      baseWords = polyLongs[3];
      // The GF2mField only supplies m, the word count and squaring to multiplyInPlace. The first
      // call here builds mulTable, which then stays on this instance.
      GF2mField f = new GF2mField(fieldPoly);
      coefBWords = BigIntArrays.fromBytes(coefBBytes, wordCount);
      multiplyInPlace(f, coefBWords);
    }

    /**
     * Polynomial-basis set from fieldPoly = (m, k1, ...). reducedPoly, basePowers and baseWords
     * stay null, so multiplyInPlace and invertInPlace have no tables to use for such a set.
     */
    public CurveParams (int[] fieldPoly, int a, byte[] b, byte[] n) {
      int m = fieldPoly[0];
      wordCount = (m+63)>>>6;
      if (ByteArrays.byteBitLength(b) > 8*wordCount)
        throw new IllegalArgumentException(
            "parameter b is not an element of GF(2^m)");
      if (ByteArrays.byteBitLength(n) > 8*wordCount)
        throw new IllegalArgumentException(
            "bit length EC order must not be greater than GF order");
      this.fieldPoly = ByteArrays.copyInts(fieldPoly);
      coefA = a;
      coefBBytes = ByteArrays.fitBytes(b, (m+7)>>>3);
      coefBWords = BigIntArrays.fromBytes(coefBBytes, wordCount);
      order = ByteArrays.bytesToInts(n, wordCount<<1);
    }

    /**
     * Normal-basis set used for the predefined curves. b gives the bytes, bW is stored as
     * coefBWords without being transformed, and n is stored as given. coefBBytes has the minimal
     * byte length (bitLength+7)>>>3 instead of the fixed field length. No range checks run here.
     */
    public CurveParams (int m, int a, long[] b, long[] bW, int[] n) {
      wordCount = (m+63)>>>6;
      coefA = a;
      coefBBytes = BigIntArrays.toBytes(b, (BigIntArrays.bitLength(b)+7)>>>3);
      order = n;
      coefBWords = bW;

      // The lookup result is dereferenced directly, so m must be a degree that FieldPolyTable
      // knows.
      long[] polyLongs[] = FieldPolyTable.lookup(m);
      reducedPoly = toNineBitDigits(polyLongs[0]);
      fieldPoly = new int[polyLongs[1].length];
      for (int i = 0; i < polyLongs[1].length; ++i)
        fieldPoly[i] = (int)polyLongs[1][i];
      basePowers = polyLongs[2];
      baseWords = polyLongs[3];
    }

    /**
     * Polynomial-basis set used for the predefined curves. The given fieldPoly, bW and n arrays
     * are stored by reference.
     */
    public CurveParams (int[] fieldPoly, int a, long[] bW, int[] n) {
      wordCount = (fieldPoly[0]+63)>>>6;
      this.fieldPoly = fieldPoly;
      coefA = a;
      coefBWords = bW;
      order = n;
      coefBBytes = BigIntArrays.toBytes(bW, (BigIntArrays.bitLength(bW)+7)>>>3);
    }

    /**
     * Two sets are equal when a, the field polynomial, the b bytes and the order all match.
     * Identity is checked first as a shortcut.
     */
    @Override
    public final boolean equals (Object o) {
      if (o == this)
        return true;
      if (!(o instanceof CurveParams))
        return false;
      CurveParams p = (CurveParams)o;
      return coefA == p.coefA
             && NatModular.equal(fieldPoly, p.fieldPoly)
             && NatModular.bytesEqual(coefBBytes, p.coefBBytes)
             && NatModular.equal(order, p.order);
    }

    /**
     * Depends on order alone, which equals also compares, so equal sets always hash alike.
     */
    @Override
    public final int hashCode () {
      return NatModular.intsHash(order);
    }

    /**
     * Throws IllegalArgumentException at the first failed check. The checks run in this order:
     * polynomial form and primitivity (polynomial basis only), a in {0,1}, b within m bits and
     * non-zero, n above 2, n prime, n no longer than m bits, the MOV check for k up to 31, and the
     * final size bound. The factories call it only for sets not yet cached.
     */
    static void validateParams (CurveParams params) {
      long[] b = params.coefBWords;
      int m = params.fieldPoly[0];
      GF2mField f = new GF2mField(params.fieldPoly);
      NatModular field = f.getNat();

      // polynomial basis: check the field polynomial itself
      if (params.reducedPoly == null) {
        // The exponents must strictly decrease. For example {163, 7, 6, 3, 0} passes, while {163,
        // 3, 7, 6, 0} fails at i=2.
        for (int i = 1; i < params.fieldPoly.length; ++i)
          if (params.fieldPoly[i-1] <= params.fieldPoly[i])
            throw new IllegalArgumentException(
                "representation of field polynomial is incorrect");
        if (!(params.fieldPoly.length == 3 || params.fieldPoly.length == 5))
          throw new IllegalArgumentException(
              "field polynomial must be trinomial or pentanomial");
        // Primitivity is tested only after the shape checks, so isPrimitive always gets 3 or 5
        // terms.
        if (!isPrimitive(f, params.fieldPoly))
          throw new IllegalArgumentException(
              "field polynomial is not primitive");
      }

      // parameter a is zero or one
      if (params.coefA != 0 && params.coefA != 1)
        throw new IllegalArgumentException(
            "parameter a must be 0 or 1");

      // parameter b lies in field
      if (BigIntArrays.bitLength(b) > m)
        throw new IllegalArgumentException(
            "parameter b is not an element of GF(2^m)");

      // parameter b is not zero
      if (BigIntArrays.bitLength(b) == 0)
        throw new IllegalArgumentException(
            "parameter b is zero");

      // parameter n must be greater than two
      if (params.order.length == 1 && params.order[0] <= 2)
        throw new IllegalArgumentException(
            "parameter n must be greater than 2");

      // parameter n must be prime
      if (!NatModular.isPrime(params.order))
        throw new IllegalArgumentException(
            "base point order must be prime");

      // bit length EC order must be not greater than field order
      if (NatModular.bitLength(params.order) > m)
        throw new IllegalArgumentException("bit length EC order must " +
                                           "not be greater than GF order");

      // check MOV-condition (Menezes-Okamoto-Vanstoune)
      if (!isMenezesOkamotoSafe(field, params.order, params.fieldPoly[0]))
        throw new IllegalArgumentException(
            "Menezes-Okamoto-Vanstoune condition is not met");

      // n >= max(2^160, 4 * sqrt(2^m) + 4); any carry means overflow
      int[] l;
      // The bound check below works on 32-bit int arrays of 2*wordCount ints, the same layout as
      // order.
      int[] sq;

      l = new int[params.wordCount<<1];
      sq = new int[params.wordCount<<1];
      // l receives the NatModular.shiftRight of one by 160, which is the 2^160 side of the bound
      // named in the comment above.
      NatModular.shiftRight(field.getOne(), 160, l);
      NatModular.shiftRight(field.getOne(), params.fieldPoly[0], sq);
      // sq is replaced by field.invert of its shifted one. The three adds then turn that value v
      // into 4*(v+1), computed as v+1, then doubled twice.
      field.invert(sq, sq);
      // Weights the carry words of the three adds as 4*c1 + 2*c2 + c3. Any positive carry makes
      // container positive and fails the check, so sq is compared only when it fits in jLen ints.
      int container = 2 * (2 * field.add(sq, field.getOne(), sq)
                           + field.add(sq, sq, sq))
                      + field.add(sq, sq, sq);
      // Returns normally only when no carry occurred and the order is at least both l and sq.
      // Every other case reaches the throw.
      if (container <= 0
          && NatModular.compare(params.order, l) >= 0
          && NatModular.compare(params.order, sq) >= 0)
        return;
      throw new IllegalArgumentException(
          "condition n >= max(2^160, sqrt(2^(m + 4)) + 4) is not met"
          );
    }

    /**
     * Applies a linear map over GF(2): for each i, if bit m-1-i of v is set, row i of mulTable is
     * XORed into the result. Words are most significant first, so bit j lives in word
     * wordCount-1-(j>>>6). The result overwrites v, and the scratch array is zeroed.
     */
    final void multiplyInPlace (GF2mField f, long[] v) {
      int m = f.getPoly()[0];
      int wordCount = f.getWordCount();

      // Builds the table once per parameter set while holding this set's lock. Later calls, from
      // any curve that shares these params, reuse it.
      synchronized (this) {
        if (mulTable == null) {
          mulTable = new long[m][];
          mulTable[0] = basePowers;
          for (int i = 1; i < m; ++i) {
            mulTable[i] = new long[wordCount];
            f.square(mulTable[i-1], mulTable[i]);
          }
        }
      }
      long[] acc = new long[wordCount];
      for (int i = 0, ib = m-1; i < m; ++i, --ib) {
        // ib runs from m-1 down to 0 while i runs up, so the top bit of v selects row 0. Java uses
        // only the low 6 bits of a long shift count, so >>>ib reaches the right bit in any word.
        long b = v[wordCount-1-(ib>>>6)]>>>ib&1L;
        long[] tab = mulTable[i];
        // Copies only bits 0 to m-1 of the row. For example, if v has only bit m-1 set, the result
        // is basePowers cut to m bits.
        for (int j = 0; j < m; ++j)
          acc[wordCount-1-(j>>>6)] ^=
              (b & tab[wordCount-1-(j>>>6)]>>>j)<<j;
      }
      BigIntArrays.copyAligned(acc, v);
      ByteArrays.clearLongs(acc);
    }

    /**
     * Applies the inversion table as a linear map. Bit i of v, counted from the least significant
     * end, selects row i, and row bit m-1-j lands in result bit j, so each row is read in reverse
     * order. The result overwrites v, and the scratch array is cleared.
     */
    final void invertInPlace (GF2mField f, long[] v) {
      int m = f.getPoly()[0];
      int wordCount = f.getWordCount();

      // The table is built once under this set's lock. The build needs baseWords and reducedPoly,
      // so it can only run on a normal-basis set.
      synchronized (this) {
        if (invTable == null) {
          long[] b;
          b = this.baseWords;

          invTable = new long[m][];

          // first row: all ones, cut to m bits
          invTable[0] = new long[wordCount];
          for (int j = 0; j < wordCount; ++j)
            invTable[0][j]=0xffffffffffffffffL;
          // Row 0 is every bit from 0 to m-1 set; the bits above m in the top word are cleared by
          // truncateBits.
          BigIntArrays.truncateBits(invTable[0], m);

          // each further row is derived from the previous one
          for (int i = 1; i < m; ++i) {
            invTable[i] = new long[wordCount];

            // Each new row depends only on the previous row ha and the fixed element hb, so the
            // rows must be built in increasing i.
            long[] ai = invTable[i-1];
            long[] bi = invTable[i];

            int deg = fieldPoly[0];
            int len = (deg+63)>>6;
            long[] ha = new long[len];
            long[] hb = new long[len];
            BigIntArrays.copyAligned(ai, ha);
            BigIntArrays.copyAligned(b,  hb);
            // Bit j of the new row XORs, over k, the AND of bit (k+j+1) mod deg of ha with the XOR
            // of the hb bits at the two reducedPoly offsets 2k and 2k+1, each shifted by j+1 mod
            // deg. The single last term uses offset 2*deg-2, so reducedPoly must hold at least
            // 2*deg-1 digits.
            for (int j = 0; j < deg; ++j) {
              int bit = 0;
              for (int k = 0; k < deg-1; ++k)
                bit ^= (BigIntArrays.testBit(hb, (int)(reducedPoly[2*k]+j+1)%deg)
                        ^ BigIntArrays.testBit(hb, (int)(reducedPoly[2*k+1]+j+1)%deg))
                            & BigIntArrays.testBit(ha, (k+j+1)%deg);
              bit ^= BigIntArrays.testBit(hb, (int)(reducedPoly[2*deg-2]+j+1)%deg)
                        & BigIntArrays.testBit(ha, (deg-1+j+1)%deg);

              // bi starts as zeros, so the XOR sets bit j exactly when the accumulated parity is
              // 1.
              bi[len-1-(j>>>6)] ^= ((long)bit)<<j;
            }

          }
        }
      }

      long[] acc = new long[wordCount];
      for (int i = 0; i < m; ++i) {
        long[] itab = invTable[i];
        // Unlike multiplyInPlace, this reads v from its least significant bit upward.
        long iword = v[wordCount-1-(i>>>6)]>>>i&1L;
        for (int j = 0, jb = m-1; j < m; ++j, --jb)
          acc[wordCount-1-(j>>>6)] ^=
              (iword & itab[wordCount-1-(jb>>>6)]>>>jb)<<j;
      }
      BigIntArrays.copyAligned(acc, v);
      ByteArrays.clearLongs(acc);
    }
  }

  // fixed point arrays

  private static final CurveParams params163A = new CurveParams(
      new int[] { 163, 7, 6, 3, 0 }, 1,
      new long[] { 25759385670L, 3039305367783998354L, 6801431705480944929L },
      new int[] { 4, 0, 0, 179905, 736241197, 968683853 }
      );
  /**
   * Predefined base points are given as coordinate words, most significant first, with one array
   * per coordinate of wordCount longs.
   */
  private static final AffinePoint basePointF = new AffinePoint(
      new long[] { 30828560275L, -6252471286329572945L, -111314159704734688L },
      new long[] { 575315001L, 5153573279446441311L, 5384072195163291035L }
      );
  private static final AffinePoint basePointG = new AffinePoint(
      new long[] { 12397862749L, -2932712505693953166L, 3015996283523965886L },
      new long[] { 15073214602L, -8335644244332717616L, 4607428764749361722L }
      );
  /**
   * With a null encoding point, xBytes and yBytes are taken from the base point itself at
   * (m+7)>>>3 bytes. Here both curves share params163A and differ only in their base point.
   */
  public static final BinaryEcCurve curve163G = new BinaryEcCurve(
      params163A, basePointG, null
      );
  public static final BinaryEcCurve curve163F = new BinaryEcCurve(
      params163A, basePointF, null
      );

  /**
   * Polynomial-basis set over the trinomial {167, 6, 0}. Like every predefined set, it is never
   * passed through validateParams.
   */
  private static final CurveParams params167 = new CurveParams(
      new int[] { 167, 6, 0 }, 1,
      new long[] { 476268391203L, 581375153209969161L, 3526780515086663084L },
      new int[] { 63, -1, -1, -20178, -1127753742, -1611173857 }
      );
  private static final AffinePoint basePointI = new AffinePoint(
      new long[] { 7523676952L, 1752969445768858635L, -1772594148711036693L },
      new long[] { 453603315472L, 1525851118544520018L, -8219602391391431060L }
      );
  private static final AffinePoint basePointJ = new AffinePoint(
      new long[] { 524512809848L, 7667406025247492669L, 3509045187187952980L },
      new long[] { 409262040696L, 2021771778737657561L, -8154833770284476136L }
      );
  public static final BinaryEcCurve curve167J = new BinaryEcCurve(
      params167, basePointJ, null
      );
  public static final BinaryEcCurve curve167I = new BinaryEcCurve(
      params167, basePointI, null
      );

  private static final CurveParams params173A = new CurveParams(
      new int[] { 173, 10, 2, 1, 0 }, 0,
      new long[] { 18165409514649L, -2652688973583448773L, -4960838772926957607L },
      new int[] { 2048, 0, 0, 1612622, 1734372920, 633022513 }
      );
  private static final AffinePoint basePointL = new AffinePoint(
      new long[] { 7435025588362L, -8454918793609104977L, 7758116407448570824L },
      new long[] { 7586171245375L, -1212000065851086614L, -8079133565273891640L }
      );
  private static final AffinePoint basePointM = new AffinePoint(
      new long[] { 5309022182348L, 7975294692401229741L, 6231453021204875722L },
      new long[] { 18370057545801L, -5605636427786091893L, -576640948178939487L }
      );
  public static final BinaryEcCurve curve173M = new BinaryEcCurve(
      params173A, basePointM, null
      );
  public static final BinaryEcCurve curve173L = new BinaryEcCurve(
      params173A, basePointL, null
      );

  private static final CurveParams params179A = new CurveParams(
      new int[] { 179, 4, 2, 1, 0 }, 1,
      new long[] { 1309383147726403L, 8011772745012691427L, 3243744318170511120L },
      new int[] { 262143, -1, -1, -4619882, 70647386, -1237174545 }
      );
  private static final AffinePoint basePointO = new AffinePoint(
      new long[] { 758717990850524L, -4243295705922133221L, -927135247279043711L },
      new long[] { 1178362820198616L, 3250430202400681434L, 3726985072667246381L }
      );
  private static final AffinePoint basePointP = new AffinePoint(
      new long[] { 1893389059573323L, 3157706983751582107L, -6226993501537796861L },
      new long[] { 668211921388252L, -1439374516814706774L, -69391783421003106L }
      );
  public static final BinaryEcCurve curve179P = new BinaryEcCurve(
      params179A, basePointP, null
      );
  public static final BinaryEcCurve curve179O = new BinaryEcCurve(
      params179A, basePointO, null
      );

  private static final CurveParams params191A = new CurveParams(
      new int[] { 191, 9, 0 }, 1,
      new long[] { 8919500150063247044L, -3059898479858318849L, 2873375895962188803L },
      new int[] { 1073741824, 0, 0, 1772583370, -1042629529, -1997060273 }
      );
  private static final AffinePoint basePointR = new AffinePoint(
      new long[] { 8160826777643712330L, 8724218851934910901L, -4396359349787987671L },
      new long[] { 3009563808046237207L, -1160362797140568326L, -7632530937924089638L }
      );
  public static final BinaryEcCurve curve191R = new BinaryEcCurve(
      params191A, basePointR, null
      );
  /**
   * Uses the same params and base point as curve191R, so the two are equal. internCurve searches
   * newest first, and curve191R is registered later, so lookups for this point return curve191R.
   */
  public static final BinaryEcCurve curve191RAlt = new BinaryEcCurve(
      params191A, basePointR, null
      );

  private static final CurveParams params233A = new CurveParams(
      new int[] { 233, 9, 4, 1, 0 }, 1,
      new long[] { 452912566421L, 7445915591711286434L, 2005596026949044739L, 2786201423598406956L },
      new int[] { 256, 0, 0, 0,
                  1304948, -416314775, 570629414, 63955159 }
      );
  private static final AffinePoint basePointT = new AffinePoint(
      new long[] { 264924913652L, -2322681505689660446L, 5900192019285315862L, -5110986252971857284L },
      new long[] { 581885447049L, -8251395032409564860L, -1788662688025962911L, -1091157134779302659L }
      );
  private static final AffinePoint basePointU = new AffinePoint(
      new long[] { 274033092278L, -3605065938739793061L, 4337377783954404135L, 2940854880402603670L },
      new long[] { 672845363859L, 5500266157265209979L, -4982847904431356595L, 3656372720593898805L }
      );
  public static final BinaryEcCurve curve233U = new BinaryEcCurve(
      params233A, basePointU, null
      );
  public static final BinaryEcCurve curve233T = new BinaryEcCurve(
      params233A, basePointT, null
      );

  /**
   * m=257 needs 5 words, so b and the point coordinates take 5 longs each and the order takes 10
   * ints.
   */
  private static final CurveParams params257 = new CurveParams(
      new int[] { 257, 12, 0 }, 0,
      new long[] { 1L, -3534036590213634690L, 1799532024991851412L,
          -30357785459009658L, 2278516206172618256L },
      new int[] { 0, 0, Integer.MIN_VALUE, 0,
                  0, 0, 1733894458, -243078777,
                  -740198636, -1870838003 }
      );
  private static final AffinePoint basePointW = new AffinePoint(
      new long[] { 0L, -1311470187853955981L, -1839655875665586691L,
          3668058240778757893L, -5589039563345877244L },
      new long[] { 1L, -6139909388483018067L, 379931803445732198L,
          -5471570491003560658L, 7919429548838331066L }
      );
  private static final AffinePoint basePointX = new AffinePoint(
      new long[] { 0L, 3038222346454211436L, 6182639692948471296L,
          8846355865286002211L, 3794820196264447927L },
      new long[] { 1L, 470296444864353348L, -6931894314853191422L,
          -1837138160269259881L, -8399163889990232849L }
      );
  public static final BinaryEcCurve curve257X = new BinaryEcCurve(
      params257, basePointX, null
      );
  public static final BinaryEcCurve curve257W = new BinaryEcCurve(
      params257, basePointW, null
      );

  private static final CurveParams params307 = new CurveParams(
      new int[] { 307, 8, 4, 2, 0 }, 1,
      new long[] { 1006911995852390L, -5402829309042934295L, 5711293032152294114L, -2143426390206488432L, -4771280652764354373L },
      new int[] { 262143, -1, -1, -1,
                  -1, -4163134, -209560153, 221843387,
                  -1517759392, 1076017079 }
      );
  private static final AffinePoint basePointZ = new AffinePoint(
      new long[] { 932935682572204L, -5709635616022739520L, -2188049213076069766L, -2402647930690556071L, 4607902369394676606L },
      new long[] { 1755839754958344L, 3635922603701552614L, -8926246934734458166L, -4105165294016827317L, -1973733067087160919L }
      );
  private static final AffinePoint basePointAa = new AffinePoint(
      new long[] { 588163745094953L, 1874100631470248689L, -3356317119317648888L, 8801048690450065268L, 4346747891724989098L },
      new long[] { 1646176871698987L, 9200485277892910190L, 2911231712316318376L, -940446817885620290L, -8988996692778421600L }
      );
  public static final BinaryEcCurve curve307Aa = new BinaryEcCurve(
      params307, basePointAa, null
      );
  public static final BinaryEcCurve curve307Z = new BinaryEcCurve(
      params307, basePointZ, null
      );

  private static final CurveParams params367 = new CurveParams(
      new int[] { 367, 21, 0 }, 1,
      new long[] { 74751939855024L, -5213211438008838811L, 4919995037179144868L, -6464059461366265126L, -5117991803294025305L, -7542047803949100746L },
      new int[] { 16384, 0, 0, 0,
                  0, 0, 10235915, 1973680770,
                  1327645327, -762517375, 575008580, 77278537 }
      );
  private static final AffinePoint basePointAc = new AffinePoint(
      new long[] { 48307928502557L, -8999195072944830792L, 7376691107974115073L, 2645404085393465202L, -1347969231203814252L, 1883317212583307067L },
      new long[] { 47082731665423L, 5119694571429024166L, -8922529422575393829L, 8760675007926925415L, -6946962281015851327L, 647631663117652990L }
      );
  private static final AffinePoint basePointAd = new AffinePoint(
      new long[] { 55295269000466L, -1113434015070628871L, 6996758144416119784L, 1891525752778692153L, -5332804131418497160L, -4662853762313635423L },
      new long[] { 1835452226372L, 8643989028859807687L, -470677127696930044L, 4200106612914177022L, 3783493128339407290L, 2235217143667571728L }
      );
  public static final BinaryEcCurve curve367Ad = new BinaryEcCurve(
      params367, basePointAd, null
      );
  public static final BinaryEcCurve curve367Ac = new BinaryEcCurve(
      params367, basePointAc, null
      );

  private static final CurveParams params431A = new CurveParams(
      new int[] { 431, 5, 3, 1, 0 }, 1,
      new long[] { 4183571369834L, 8110915231595380007L, -4253282160175950401L, -465884162651410722L, -7540935875217304725L, 1778409218715044145L, 1718866981999921907L },
      new int[] { 16383, -1, -1, -1,
                  -1, -1, -1, -4574859,
                  1166018984, -1062787856, 797026954, 533442432,
                  -653493611, 285541583 }
      );
  private static final AffinePoint basePointAf = new AffinePoint(
      new long[] { 20745903127946L, 8548332473486692657L, -8443372187705234668L, 4161218104511804899L, 1077648306179453912L, 2915753318692145326L, -8488678456152491673L },
      new long[] { 41925825616072L, 5472224357555516321L, -4291113112372200206L, -8372721531516316819L, -5015296172375921276L, -5627841541410185489L, 4821084490047359556L }
      );
  private static final AffinePoint basePointAg = new AffinePoint(
      new long[] { 29011337664897L, 3720373217683937934L, 271111015084948207L, 8284522725436709550L, 5314946769323469136L, 6342902427197841049L, -199491242609048195L },
      new long[] { 123926481027121L, -4470091190198944290L, 7418644050402387444L, -8240951855368488597L, -8279804519764625765L, 2207128465286149602L, 8230087390964755897L }
      );
  public static final BinaryEcCurve curve431Ag = new BinaryEcCurve(
      params431A, basePointAg, null
      );
  public static final BinaryEcCurve curve431Af = new BinaryEcCurve(
      params431A, basePointAf, null
      );

  /**
   * From here the predefined sets are normal-basis sets built from a degree. The second word array
   * is stored directly as coefBWords, and a FieldPolyTable entry supplies the field data.
   */
  private static final CurveParams params173B = new CurveParams(
      173, 0, new long[] { 4662154728217L, -847908143163680960L, -2168935003778287417L },
      new long[] { 2125065680640L, -6435965125594972850L, 1438798152247354546L },
      new int[] { 2048, 0, 0, 1612622, 1734372920, 633022513 }
      );
  private static final AffinePoint basePointAi = new AffinePoint(
      new long[] { 804714930821L, -373706957287220676L, 349001696825350315L },
      new long[] { 25934776894350L, -8294631180604351902L, -3959631297186680211L }
      );
  private static final AffinePoint basePointAj = new AffinePoint(
      new long[] { 32052890577958L, 5179614777339868680L, 8733219244801960095L },
      new long[] { 3445126743377L, -3490450019702257136L, -5602320302800452921L }
      );
  private static final AffinePoint basePointAk = new AffinePoint(
      new long[] { 33509242504179L, 2697008415233315808L, 8552741745172790464L },
      new long[] { 25422165527938L, 3409455587612048693L, 2738538656602977303L }
      );
  private static final AffinePoint basePointAl = new AffinePoint(
      new long[] { 11250860650560L, -8524677370900834025L, -3788017345366201770L },
      new long[] { 387685150239L, 4612611597655149684L, -1073647191812158712L }
      );
  /**
   * The third argument is a separate encoding point: basePoint holds the first point's words,
   * while xBytes and yBytes, and therefore equals and getEncoded, come from the second point.
   */
  public static final BinaryEcCurve curve173Bk = new BinaryEcCurve(
      params173B, basePointAk, basePointAl
      );
  public static final BinaryEcCurve curve173Bi = new BinaryEcCurve(
      params173B, basePointAi, basePointAj
      );

  private static final CurveParams params179B = new CurveParams(
      179, 1, new long[] { 194965511326618L, -4008006912470354462L, 9133726709019652283L },
      new long[] { 272791071937994L, -5300918948997347521L, -8514371675399123126L },
      new int[] { 262143, -1, -1, -4619882, 70647386, -1237174545 }
      );
  private static final AffinePoint basePointAn = new AffinePoint(
      new long[] { 1249404621361137L, -1561751894980853952L, 549088104053494505L },
      new long[] { 143929457520698L, 6132096414049288573L, 3495083450099751507L }
      );
  private static final AffinePoint basePointAo = new AffinePoint(
      new long[] { 980443186154724L, -7169717839296404293L, -5509782622045514080L },
      new long[] { 1047866338056319L, -4184335209736990000L, -8007862088984343787L }
      );
  private static final CurveParams params179C = new CurveParams(
      179, 1, new long[] { 453680554825776L, -9109704910930000569L, -4021944904559965237L },
      new long[] { 1346497346613987L, 3247611880815747543L, 637760639757108960L },
      new int[] { 262143, -1, -1, -4619882, 70647386, -1237174545 }
      );
  private static final AffinePoint basePointAq = new AffinePoint(
      new long[] { 2151601579228969L, -8267634314937738877L, -6134293612916872647L },
      new long[] { 801253024609098L, 5199792831360558949L, -123027592338801427L }
      );
  private static final AffinePoint basePointAr = new AffinePoint(
      new long[] { 315839314547728L, 5147994671223643076L, -6031764368577042759L },
      new long[] { 785459512133146L, -8781615669014326837L, 2769194912717482812L }
      );
  public static final BinaryEcCurve curve179Cr = new BinaryEcCurve(
      params179C, basePointAq, basePointAr
      );
  public static final BinaryEcCurve curve179Bo = new BinaryEcCurve(
      params179B, basePointAn, basePointAo
      );

  private static final CurveParams params191B = new CurveParams(
      191, 1, new long[] { 703562434956978037L, 4181568864200136685L, -2942312864977678468L },
      new long[] { 6812936873063696629L, -5982784165646633813L, -5934897711998410581L },
      new int[] { 1073741824, 0, 0, 1772583370, -1042629529, -1997060273 }
      );
  private static final AffinePoint basePointAt = new AffinePoint(
      new long[] { 536849980781516782L, -821235531430889300L, 8359519367411935273L },
      new long[] { 7160601654226225192L, 6557464499276266343L, 7995552368692453866L }
      );
  private static final AffinePoint basePointAu = new AffinePoint(
      new long[] { 2332226347509772096L, -6497968234348187218L, -8630953319167827160L },
      new long[] { 3168500988432211665L, 3154413269598351852L, 1249349618337288522L }
      );
  private static final CurveParams params191C = new CurveParams(
      191, 1, new long[] { 1407124869913956074L, 8363137728400273371L, -5884625729955356936L },
      new long[] { 4210306193157503695L, -1364921327913303534L, -835220795607798943L },
      new int[] { 1073741824, 0, 0, 1772583370, -1042629529, -1997060273 }
      );
  private static final AffinePoint basePointAw = new AffinePoint(
      new long[] { 2786426455214437072L, -8808024102873253400L, 5430348815391207127L },
      new long[] { 3368018561719442532L, -8565393709019577652L, 6692639060536475267L }
      );
  private static final AffinePoint basePointAx = new AffinePoint(
      new long[] { 8167806599874462892L, 5394823835879389519L, 3094635669991818707L },
      new long[] { 6333289593158639646L, -7564393531001995107L, 3599815920823969470L }
      );
  public static final BinaryEcCurve curve191Cw = new BinaryEcCurve(
      params191C, basePointAw, basePointAx
      );
  public static final BinaryEcCurve curve191Bt = new BinaryEcCurve(
      params191B, basePointAt, basePointAu
      );

  private static final CurveParams params233B = new CurveParams(
      233, 1, new long[] { 553935476010L, 8082964860140528832L, 1796555110089123059L, -6916437667101042034L },
      new long[] { 1805274951062L, -51108663090019652L, -6580205870198626530L, 8292391541916039334L },
      new int[] { 256, 0, 0, 0,
                  1304948, -416314775, 570629414, 63955159 }
      );
  private static final AffinePoint basePointAz = new AffinePoint(
      new long[] { 1845349551561L, -4873621790389368865L, -2445982887412005491L, 8722632819544405998L },
      new long[] { 1877556379216L, -5004673593013693024L, 2523351668532648615L, -1815067000762096945L }
      );
  private static final AffinePoint basePointAA = new AffinePoint(
      new long[] { 920788345152L, -3939315374592451854L, -5054061844035656789L, -8740432805273515369L },
      new long[] { 1226881755623L, 6262833331791366741L, -7308369275359788321L, -4833780698932637717L }
      );
  private static final AffinePoint basePointAB = new AffinePoint(
      new long[] { 2171227369008L, 867269413550830913L, -3648297534105600521L, 5579328635887703380L },
      new long[] { 807971314437L, 4708376314533615345L, 7143934032251699495L, -940081227180834245L }
      );
  private static final AffinePoint basePointAC = new AffinePoint(
      new long[] { 689379707599L, 477131825960081138L, 2130443647822944146L, -3028854452966026501L },
      new long[] { 1776742968051L, 2797644645241296191L, 7082512757083121569L, -4395248620806092155L }
      );
  public static final BinaryEcCurve curve233Bc = new BinaryEcCurve(
      params233B, basePointAB, basePointAC
      );
  public static final BinaryEcCurve curve233Ab = new BinaryEcCurve(
      params233B, basePointAz, basePointAA
      );

  private static final CurveParams params431B = new CurveParams(
      431, 1, new long[] { 28008820784732L, -235283292243625747L, 978529442763381481L, 9100198833829690786L, 252207315350285149L, 7584550171307679631L, -3889975028237034633L },
      new long[] { 89888065617888L, 7823341052057364900L, 3580025197933209347L, 5415278312132476291L, -5368746264062219042L, -3286864284389718938L, 5962225172782082127L },
      new int[] { 16383, -1, -1, -1,
                  -1, -1, -1, -4574859,
                  1166018984, -1062787856, 797026954, 533442432,
                  -653493611, 285541583 }
      );
  private static final AffinePoint basePointAE = new AffinePoint(
      new long[] { 126241225303787L, -765524493543802367L, 6542714438852421330L, 8298002775257508768L, 662325208743273940L, 9046209792501870469L, 8867351730317476775L },
      new long[] { 35084365588092L, 2518808264870374516L, -3557027669384964740L, -1360846969600241672L, 8781867943771560120L, 3212110458701649551L, -794695485477842302L }
      );
  private static final AffinePoint basePointAF = new AffinePoint(
      new long[] { 75345787905210L, 120111690891288549L, -2060541132141847866L, -1268161517300304991L, 7842645442550456945L, -5776446861450369194L, -180974457105968465L },
      new long[] { 96150130619998L, 6401231215411185250L, 4235400516519716712L, -753281849488054705L, -2835512234462169633L, 8068708148313121588L, -4243541827132738455L }
      );
  private static final CurveParams params431C = new CurveParams(
      431, 1, new long[] { 92339564950592L, 8070634091209124781L, 2897932523621577209L, 4648007612381753062L, 6797044610431397638L, -4186079368562121445L, -3026547563556793703L },
      new long[] { 89325793467220L, 4962020573602612001L, 7861349346540921579L, 7002510885962937315L, 9085991639626645842L, -5825735570324950385L, -9130019144537846443L },
      new int[] { 16383, -1, -1, -1,
                  -1, -1, -1, -4574859,
                  1166018984, -1062787856, 797026954, 533442432,
                  -653493611, 285541583 }
      );
  private static final AffinePoint basePointAH = new AffinePoint(
      new long[] { 115309691980509L, 2004989287802568698L, 3146366219732454765L, 4207000138459032926L, -30031254386553457L, -251885446462662311L, -5947920941928823467L },
      new long[] { 65074835530028L, -6648368467238498956L, 6450847415975530958L, 7125303489850594614L, 2451792278945074984L, 1466653420045072030L, 8031815752603019152L }
      );
  private static final AffinePoint basePointAI = new AffinePoint(
      new long[] { 35322216643799L, -4097126142065161537L, -3116101365131355811L, 5646537940858951147L, -5367936496650633075L, 4531713582432794067L, 652405920895786662L },
      new long[] { 27357715870350L, -1186100796574798505L, -4085706834707372542L, -7728170562911043440L, 4198244535946979549L, 9160727703370731930L, 308927514331360685L }
      );
  public static final BinaryEcCurve curve431Cg = new BinaryEcCurve(
      params431C, basePointAH, basePointAI
      );
  public static final BinaryEcCurve curve431Bf = new BinaryEcCurve(
      params431B, basePointAE, basePointAF
      );

  // end of fixed point arrays

  private        CurveParams    params;
  /**
   * The point used for arithmetic and precomputation. For normal-basis curves built from
   * coordinates it holds transformed words, which can differ from the bytes kept below.
   */
  private        AffinePoint    basePoint;
  /**
   * Coordinate bytes as supplied or decoded, fitted to (m+7)>>>3 bytes. equals compares them
   * together with params.
   */
  private        byte[]         xBytes = null;
  private        byte[]         yBytes = null;
  /**
   * Set on the first call to getEncoded and reused afterwards.
   */
  private        byte[]         cachedEncoding = null;

  /**
   * Maps a CurveParams to a Vector of every curve registered with equal params. The static block
   * below fills it, so it must be declared before that block runs.
   */
  private static Hashtable paramsCache = new Hashtable();

  // register the predefined curves without validation
  static {
    // Java runs static initialisers in text order, so all the curve constants and paramsCache
    // exist by now. Registration order decides which of two equal curves internCurve finds first.
    register(params163A, curve163F);
    register(params167, curve167I);
    register(params173A, curve173L);
    register(params179A, curve179O);
    register(params191A, curve191RAlt);
    register(params233A, curve233T);
    register(params257, curve257W);
    register(params307, curve307Z);
    register(params367, curve367Ac);
    register(params431A, curve431Af);
    register(params173B, curve173Bi);
    register(params179B, curve179Bo);
    register(params191B, curve191Bt);
    register(params233B, curve233Ab);
    register(params431B, curve431Bf);
    register(params163A, curve163G);
    register(params167, curve167J);
    register(params173A, curve173M);
    register(params179A, curve179P);
    register(params191A, curve191R);
    register(params233A, curve233U);
    register(params257, curve257X);
    register(params307, curve307Aa);
    register(params367, curve367Ad);
    register(params431A, curve431Ag);
    register(params173B, curve173Bk);
    register(params179C, curve179Cr);
    register(params191C, curve191Cw);
    register(params233B, curve233Bc);
    register(params431C, curve431Cg);
  }

  /**
   * Appends curve to the list for cp, creating the list for a new key. Duplicates are not
   * filtered, and nothing is validated.
   */
  private static void register (CurveParams cp, BinaryEcCurve curve) {
    Vector vec;
    if ((vec = (Vector)paramsCache.get(cp)) == null) {
      vec = new Vector();
      vec.addElement(curve);

      // register for lookup
      paramsCache.put(cp, vec);
    } else {
      vec.addElement(curve);
    }
  }

  /**
   * Returns a cached curve equal to the argument, comparing params and coordinate bytes, or else
   * caches the argument. validatePoint runs before the curve is stored, so a point that fails
   * throws and leaves the cache unchanged.
   */
  private static BinaryEcCurve internCurve (BinaryEcCurve curve) {
    Vector vec;
    if ((vec = (Vector)paramsCache.get(curve.params)) == null) {
      curve.validatePoint();
      register (curve.params, curve);
      return curve;
    }
    // Searches from the newest entry backwards, so the latest registered equal curve wins.
    for (int i = vec.size()-1; i >= 0; --i) {
      BinaryEcCurve other = (BinaryEcCurve)vec.elementAt(i);
      if (curve.equals(other)) {
        return other;
      }
    }
    // found no equal element
    curve.validatePoint();
    vec.addElement(curve);
    return curve;
  }

  /**
   * Leaves basePoint and the coordinate bytes unset; the factories fill them in before calling
   * internCurve.
   */
  private BinaryEcCurve (CurveParams params) {
    this.params = params;
  }

  /**
   * params must already be set, because EcPublicPoint decodes against this curve. Any
   * IllegalArgumentException from decoding is replaced by one with a fixed message.
   */
  private void decodePoint (byte[] encoded) {
    EcPublicPoint pub;
    try {
      pub = new EcPublicPoint(this, encoded);
      basePoint = pub.getPoint();
      xBytes = ByteArrays.fitBytes(pub.getX(), (params.fieldPoly[0]+7)>>>3);
      yBytes = ByteArrays.fitBytes(pub.getY(), (params.fieldPoly[0]+7)>>>3);
    } catch (IllegalArgumentException iae) {
      throw new IllegalArgumentException(
          "compressed base point is not an element of GF(2^m)"
          );
    }
  }

  public BinaryEcCurve () { }

  /**
   * Builds a predefined curve without validation. For example, m=431 gives 54-byte coordinates.
   */
  private BinaryEcCurve (CurveParams params, AffinePoint point, AffinePoint encodingPoint) {
    this.params = params;
    basePoint = point;
    if (encodingPoint == null) {
      xBytes = BigIntArrays.toBytes(point.getX(), (params.fieldPoly[0]+7)>>>3);
      yBytes = BigIntArrays.toBytes(point.getY(), (params.fieldPoly[0]+7)>>>3);
    } else {
      xBytes = BigIntArrays.toBytes(encodingPoint.getX(), (params.fieldPoly[0]+7)>>>3);
      yBytes = BigIntArrays.toBytes(encodingPoint.getY(), (params.fieldPoly[0]+7)>>>3);
    }
  }

  /**
   * Builds a curve in polynomial basis from the field polynomial
   * <code>fieldPoly=(m,k1,k2,...)</code>, the coefficients and the affine
   * coordinates of the base point.
   *
   * @param fieldPoly       field polynomial in array form.
   * @param coefA           coefficient <code>a</code>, 0 or 1.
   * @param coefB           coefficient <code>b</code>.
   * @param orderBytes      base point order.
   * @param baseX           X-coordinate of the base point.
   * @param baseY           Y-coordinate of the base point.
   * @return                the interned curve.
   */
  public static BinaryEcCurve fromCoefficients(int[] fieldPoly, int coefA, byte[] coefB, byte[] orderBytes, byte[] baseX, byte[] baseY)
  {
    // The polynomial-basis constructor checks the byte lengths of b and n; validation is skipped
    // when equal params are already cached.
    CurveParams cp = new CurveParams(fieldPoly, coefA, coefB, orderBytes);
    if (paramsCache.get(cp) == null)
      CurveParams.validateParams(cp);
    BinaryEcCurve curve, c3;

    // c3 is just another name for curve; all the setup below goes through c3, and curve is
    // interned at the end.
    curve = new BinaryEcCurve(cp);
    c3 = curve;

    // check bit length of coordinates
    if (ByteArrays.byteBitLength(baseX) > 8*c3.params.wordCount)
      throw new IllegalArgumentException(
          "base point X-coordinate is not an element of GF(2^m)");
    if (ByteArrays.byteBitLength(baseY) > 8*c3.params.wordCount)
      throw new IllegalArgumentException(
          "base point Y-coordinate is not an element of GF(2^m)");

    // The byte length checks above come before converting to words, and the bit-length checks
    // below then require each coordinate to fit in m bits.
    long[] xWords = BigIntArrays.fromBytes(baseX, c3.params.wordCount);
    long[] yWords = BigIntArrays.fromBytes(baseY, c3.params.wordCount);

    // check if point coordinates lie in field
    if (BigIntArrays.bitLength(xWords) > c3.params.fieldPoly[0])
        throw new IllegalArgumentException(
            "base point X-coordinate is not an element of GF(2^m)");
    if (BigIntArrays.bitLength(yWords) > c3.params.fieldPoly[0])
        throw new IllegalArgumentException(
            "base point Y-coordinate is not an element of GF(2^m)");

    // interpret coordinates in optimal normal basis, if necessary
    if (c3.isOptimalNormalBasis()) {
      // The coordinate words are transformed in place, while xBytes and yBytes below keep the
      // untransformed input.
      GF2mField f = new GF2mField(c3.params.fieldPoly);
      c3.multiplyField(f, xWords);
      c3.multiplyField(f, yWords);
    }

    c3.basePoint = new AffinePoint(xWords, yWords);
    c3.xBytes = ByteArrays.fitBytes(baseX, (c3.params.fieldPoly[0]+7)>>>3);
    c3.yBytes = ByteArrays.fitBytes(baseY, (c3.params.fieldPoly[0]+7)>>>3);
    // Can return an existing equal instance instead of the one built here.
    return internCurve(curve);
  }

  /**
   * Builds a curve in polynomial basis from the field polynomial, the
   * coefficients and the encoded base point.
   *
   * @param fieldPoly      field polynomial in array form.
   * @param coefA          coefficient <code>a</code>, 0 or 1.
   * @param coefB          coefficient <code>b</code>.
   * @param orderBytes     base point order.
   * @param encodedPoint   encoded base point.
   * @return               the interned curve.
   */
  public static BinaryEcCurve fromEncodedPoint(int[] fieldPoly, int coefA, byte[] coefB, byte[] orderBytes, byte[] encodedPoint)
  {
    // Same flow as fromCoefficients, except that decodePoint sets basePoint and both coordinate
    // byte arrays from the encoding.
    CurveParams cp = new CurveParams(fieldPoly, coefA, coefB, orderBytes);
    if (paramsCache.get(cp) == null)
      CurveParams.validateParams(cp);
    BinaryEcCurve curve;

    curve = new BinaryEcCurve(cp);

    curve.decodePoint(encodedPoint);
    return internCurve(curve);
  }

  /**
   * Builds a curve in optimal normal basis of degree <code>fieldOrder</code>
   * from the coefficients and the encoded base point.
   *
   * @param fieldOrder     field degree <code>m</code>.
   * @param coefA          coefficient <code>a</code>, 0 or 1.
   * @param coefB          coefficient <code>b</code>.
   * @param orderBytes     base point order.
   * @param encodedPoint   encoded base point.
   * @return               the interned curve.
   */
  public static BinaryEcCurve fromDegreeEncoded(int fieldOrder, int coefA, byte[] coefB, byte[] orderBytes, byte[] encodedPoint)
  {
    // The normal-basis constructor throws if m has no FieldPolyTable entry, and it transforms b
    // before the cache lookup.
    CurveParams cp = new CurveParams(fieldOrder, coefA, coefB, orderBytes);
    BinaryEcCurve curve;

    if (paramsCache.get(cp) == null)
      CurveParams.validateParams(cp);

    curve = new BinaryEcCurve(cp);

    curve.decodePoint(encodedPoint);
    return internCurve(curve);
  }

  /**
   * @return       <code>true</code> if the curve is given in optimal normal
   *               basis, <code>false</code> otherwise
   */
  public final boolean isOptimalNormalBasis () {
    // reducedPoly is set only by the degree-based constructors.
    if (params.reducedPoly != null)
      return true;
    return false;
  }

  /**
   * @return               copy of the field polynomial in array form.
   * @exception            IllegalStateException
   *                       if the curve is given in optimal normal basis.
   */
  public final int[] getFieldPolynomial () {
    // A normal-basis set holds a fieldPoly taken from its table entry, but this method refuses to
    // expose it.
    if (params.reducedPoly != null)
      throw new IllegalStateException(
          "parameters given in optimal normal basis");
    return ByteArrays.copyInts(params.fieldPoly);
  }

  /**
   * @return               coefficient <code>a</code> of the curve.
   */
  public final int getCoefficientA () {
    return params.coefA;
  }

  /**
   * @return               coefficient <code>b</code> of the curve.
   */
  public final byte[] getCoefficientB () {
    // Returns b fitted to the field byte length, so m=163 gives 21 bytes whichever constructor
    // stored coefBBytes.
    int mByteLen = (params.fieldPoly[0]+7)>>>3;
    return ByteArrays.fitBytes(params.coefBBytes, mByteLen);
  }

  /**
   * @return               the base point order.
   */
  public final byte[] getOrderBytes () {
    int mByteLen = (params.fieldPoly[0]+7)>>>3;
    // Encodes the int-array order into the same (m+7)>>>3 bytes used for the coordinates.
    return ByteArrays.encodeInts(params.order, mByteLen);
  }

  /**
   * @return               X-coordinate of the base point.
   */
  public final byte[] getPointX () {
    int mByteLen = (params.fieldPoly[0]+7)>>>3;
    return ByteArrays.fitBytes(xBytes, mByteLen);
  }

  /**
   * @return               Y-coordinate of the base point.
   */
  public final byte[] getPointY () {
    int mByteLen = (params.fieldPoly[0]+7)>>>3;
    return ByteArrays.fitBytes(yBytes, mByteLen);
  }

  /**
   * @return               compressed encoding of the base point, computed
   *                       once and cached.
   */
  public final byte[] getEncoded () {
    // Computes the compressed form from the stored coordinate bytes, not from basePoint, under
    // this curve's lock.
    synchronized (this) {
      if (cachedEncoding == null)
        cachedEncoding = new EcPublicPoint(this, xBytes, yBytes).
          getCompressed();
    }
    int mByteLen = (params.fieldPoly[0]+7)>>>3;
    return ByteArrays.fitBytes(cachedEncoding, mByteLen);
  }

  /**
   * @return               twice the byte length of the base point order.
   */
  public final int getEncodedSize () {
    // For an order of 163 bits: (163+7)>>>3 = 21 bytes, doubled to 42.
    return ((NatModular.bitLength(params.order)+7)>>>3)<<1;
  }

  /**
   * Computes and stores the table of precomputed multiples of the base point,
   * or clears it if the window size is zero.
   *
   * @param ignored        not used.
   */
  public final synchronized void precomputeTable(int ignored) {
    // The window width comes from ByteArrays.windowSize(2), not from the argument. The table is
    // stored on basePoint, so every holder of this interned curve sees it.
    int windowWidth = ByteArrays.windowSize(2);
    if (windowWidth != 0) {
      AffinePoint[] pAccums = new Dstu4145PointMultiplier(this).
          precompute(basePoint, windowWidth);
      basePoint.setTable(pAccums);
    } else {
      basePoint.setTable(null);
    }
  }

  /**
   * @return               encoded table of precomputed points, or
   *                       <code>null</code> if none was computed.
   * @see                  #precomputeTable
   */
  public final synchronized byte[] compressPoint () {
    // Returns null until precomputeTable has stored a table, and again after it clears one.
    AffinePoint[] pAccums;
    if ((pAccums = basePoint.getTable()) != null) {
      return new Dstu4145PointMultiplier(this).encodeTable(pAccums);
    }
    return null;
  }

  /**
   * These accessors return the stored arrays themselves, so a write through any of them changes
   * the state of every user of this interned curve.
   */
  final int[] getFieldPoly () {
    return params.fieldPoly;
  }
  final long[] getCoefficientBWords () {
    return params.coefBWords;
  }
  final int[] getOrderWords () {
    return params.order;
  }
  final AffinePoint getBasePoint () {
    return basePoint;
  }

  /**
   * Builds J_0 from m as described below and then divides the result, including its carry word, by
   * the order. The arrays use 2*wordCount ints.
   */
  public final int[] computeSquare() {
    int jLen = params.wordCount<<1;
    NatModular field = new NatModular(jLen);

    int[] J_0  = new int[jLen];
    int[] JmMm  = new int[jLen];
    int[] Temp = new int[jLen<<1];
    // JmMm receives the NatModular.shiftRight of one by m.
    NatModular.shiftRight(field.getOne(), params.fieldPoly[0], JmMm);

    // J_0 := 2 * f(2^m) + 1 + 2^m, carries collected in Jq
    field.invert(JmMm, J_0);
    // The three adds double J_0, add one, then add JmMm; the carry each returns is summed in Jq.
    int Jq = field.add(J_0, J_0, J_0);
    Jq += field.add(J_0, field.getOne(), J_0);
    Jq += field.add(J_0, JmMm, J_0);

    // reduce the value (with carry word) modulo the order
    System.arraycopy(J_0, 0, Temp, jLen, jLen);
    Temp[jLen-1] = Jq;

    // The third argument of divideRemainder receives the output here; its upper jLen ints are
    // copied back as the result.
    field.divideRemainder(Temp, params.order, Temp, null);
    System.arraycopy(Temp, jLen, J_0, 0, jLen);
    return J_0;
  }

  /**
   * Rebuilds coordinates from xBytes and yBytes, checks they fit in m bits, converts them for
   * normal-basis curves, and then requires basePoint to lie on the curve and n times the point to
   * equal the point at infinity. It throws IllegalArgumentException at the first failure.
   */
  private void validatePoint () {
    AffinePoint point = new AffinePoint(xBytes, yBytes, params.wordCount);
    long[] x = point.getX();
    long[] y = point.getY();
    int[] n = params.order;
    int m = params.fieldPoly[0];

    Dstu4145PointMultiplier pm = new Dstu4145PointMultiplier(this);

    // check field limits
    if (BigIntArrays.bitLength(x) > m)
      throw new IllegalArgumentException(
          "base point X-coordinate is not an element of GF(2^m)");
    if (BigIntArrays.bitLength(y) > m)
      throw new IllegalArgumentException(
          "base point Y-coordinate is not an element of GF(2^m)");

    if (isOptimalNormalBasis()) {
      multiplyField(pm.getField(), x);
      multiplyField(pm.getField(), y);
    }

    // check if base point lies on curve
    if (!pm.isValidPoint(basePoint))
      throw new IllegalArgumentException(
          "base point doesn't belong to the elliptic curve");

    // n * P must be the point at infinity
    AffinePoint pAccum = new AffinePoint(
        pm.getField().newElement(), pm.getField().newElement()
        );
    // Multiplies by the full order n; for a point of order n this gives the point at infinity.
    pm.multiply(point, n, null, null, pAccum);
    if (!pAccum.equals(pm.getInfinity()))
      throw new IllegalArgumentException("base point order is not equals n");
  }

  final void multiplyField (GF2mField f, long[] v) {
    params.multiplyInPlace(f, v);
  }

  final void invertField (GF2mField f, long[] v) {
    params.invertInPlace(f, v);
  }

  /**
   * Curves are equal when their params are equal and their stored coordinate bytes match;
   * basePoint words are not compared.
   */
  @Override
  public final boolean equals (Object o) {
    if (o == this)
      return true;
    if (!(o instanceof BinaryEcCurve))
      return false;
    BinaryEcCurve other = (BinaryEcCurve)o;
    if (!params.equals(other.params))
      return false;
    if (!NatModular.bytesEqual(this.xBytes, other.xBytes))
      return false;
    if (!NatModular.bytesEqual(this.yBytes, other.yBytes))
      return false;
    return true;
  }

  @Override
  public final int hashCode () {
    // Combines the params hash, which depends only on the order, with the base point's hash.
    return 31 * params.hashCode() + basePoint.hashCode();
  }

  // splits a multi-word value into 9-bit digits, most significant first
  static long[] toNineBitDigits (long[] v) {
    // One digit per 9 bits, rounded up, so a 173-bit value gives (173+8)/9 = 20 digits. Digits are
    // filled from the last index, least significant first.
    int jByteLen = (BigIntArrays.bitLength(v)+8)/9;
    long[] jByte = new long[jByteLen];
    int shift = 0;
    int jByteIdx = jByteLen;
    int word = v.length;
    while (--word >= 0) {
      // Takes whole digits while the window starts below bit 56. The signed >> is fine because the
      // mask keeps at most bit 62, below any sign-extension bits.
      for (; shift < 56 && --jByteIdx >= 0; shift += 9)
        jByte[jByteIdx] = (v[word]>>shift)&0x01ffL;
      // A digit that straddles two words takes the remaining top bits of this word plus the low
      // bits of the next word. For example, with shift 63 it takes 1 bit here and 8 from the next
      // word, and shift becomes 8 for that word.
      if (--jByteIdx >= 0) {
        // When shift is exactly 64, nothing is left in this word, shift becomes 9, and all 9 bits
        // come from the next word.
        if (shift != 64) {
          jByte[jByteIdx] = (v[word]>>>shift)&0x01ffL;
        }
        shift -= 55;
        if (word > 0)
          jByte[jByteIdx] |= (v[word-1]<<(9-shift))&0x01ffL;
      }
    }
    return jByte;
  }

  /**
   * Returns false as soon as a test fails. First it runs m/2 rounds of squaring, multiplying by
   * the constant 2 and reducing by the field polynomial, each required to give one. Then, for each
   * divisor d listed by IrreducibleTable for m, 2 raised to (2^m - 1)/d must not be one.
   */
  static boolean isPrimitive (GF2mField f, int[] fieldPoly) {
    int m = fieldPoly[0];
    long[] fpLongs = new long[(m+63)>>>6];
    for (int i = 0; i < fieldPoly.length; ++i)
      fpLongs[fpLongs.length-1-(fieldPoly[i]>>>6)] |= 1L<<(fieldPoly[i]&0x3f);

    NatModular field = f.getNat();
    int fwlen = f.getWordCount();
    long[] base = new long[fwlen];
    long[] c2q = new long[fwlen];
    int[] prodsq = new int[fwlen<<1];
    // c2i is the same array as base and starts as the element 2. It is squared in place every
    // round.
    long[] c2i = base;
    base[base.length-1] = 2;

    long[] c2qLongs = new long[field.getTwo().length/2];
    long[] oneLongs = new long[field.getOne().length/2];
    c2qLongs[c2qLongs.length-1] = 2;
    oneLongs[oneLongs.length-1] = 1;

    // repeated squaring
    for (int i = 1; i <= m/2; ++i) {
      f.square(c2i, c2i);
      GF2mField.multiply(c2i, c2qLongs, c2q);
      f.multiplyFlat(fpLongs, c2q, c2q, null, null);
      if (!BigIntArrays.equalValues(c2q, oneLongs)) {
        return false;
      }
    }

    // group order 2^m - 1
    BigIntArrays.shiftLeftInto(oneLongs, fieldPoly[0], base);
    BigIntArrays.longsToInts(base, prodsq);
    field.subtract(prodsq, field.getOne(), prodsq);

    int[] orders = new int[fwlen<<2];
    ByteArrays.copyInto(prodsq, orders);
    int[][] table;
    // Throws when m has no divisor list.
    if ((table = IrreducibleTable.lookup(fieldPoly[0])) == null)
      throw new IllegalArgumentException("field order is not acceptable");
    int[] quotient = new int[fwlen<<2];
    // 2^((2^m - 1) / d) must not be one for any listed divisor d
    for (int j = 0; j < table.length; ++j) {
      ByteArrays.copyInto(table[j], prodsq);
      field.divideRemainder(orders, prodsq, quotient, null);

      // pow reuses the c2q buffer and starts at one.
      long[] pow = c2q;
      BigIntArrays.copyAligned(oneLongs, pow);
      // exponentiate
      for (int i = NatModular.bitLength(quotient)-1; i >= 0; --i) {
        f.square(pow, pow);
        if (NatModular.getBit(quotient, i) == 1) {
          f.multiplyAcc(pow, c2qLongs, pow);
        }
      }
      if (BigIntArrays.equalValues(pow, oneLongs)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false if some k from 1 to 31 gives (2^m)^k ≡ 1 mod q. For example, if q divides 2^m -
   * 1, it fails at k=1.
   */
  static boolean isMenezesOkamotoSafe (NatModular field, int[] q, int m) {
    // (2^m)^k mod q must not be one for k = 1..31

    int[] base;
    int[] c2i;
    int[] prodsq;
    base  = new int[q.length];
    c2i   = new int[q.length];
    prodsq= new int[q.length<<1];
    ByteArrays.copyInto(field.getOne(), base);
    NatModular.shiftRight(field.getOne(), m, c2i);
    // Widens 2^m into the double-length buffer so divideRemainder can put the remainder into c2i.
    ByteArrays.copyInto(c2i, prodsq);
    // c2i := 2^m mod q
    field.divideRemainder(prodsq, q, null, c2i);
    // base holds (2^m)^k mod q after step k, computed with one multiply and one reduction per step
    // instead of a fresh exponentiation.
    for (int k = 1; k < 32; ++k) {
      field.multiply(base, c2i, prodsq);
      field.divideRemainder(prodsq, q, null, base);
      if (NatModular.equal(base, field.getOne()))
        return false;
    }
    return true;
  }
}
