/*
 * Holds the parameters of a curve over GF(2^m): a (0 or 1), b as bytes and as long words stored
 * most significant word first, order n as ints, and a field polynomial whose first entry is the
 * degree t. Constructors that take t get the polynomial, a multiplication table and the
 * baseX/baseY vectors from FieldPolynomialTable. Constructors that take a polynomial leave those
 * null, so validateParams checks the polynomial itself. multiplyWithPowers and multiplyWithSquares
 * rewrite a field element in place as an XOR of table rows picked by its bits, building each table
 * once per instance under the instance lock.
 */
package com.melrinia.security.core;

/**
 * Эллиптическая кривая
 */
final class GF2mCurve
{

	byte[]   coefBBytes;
	int[]    orderN;
	/**
	 * Exponents of the reduction polynomial with the highest first; polynomial[0] is the degree t
	 * used everywhere.
	 */
	int[]    polynomial;
	long[] coefBWords;

	int coefA; 		/** a (0|1) */
	private long[] baseX = null;
	private long[] baseY = null;
	/**
	 * The multiplication index table; validateParams reads null here as a sign that the polynomial
	 * came from the caller.
	 */
	long[] fieldElementA = null;
	private long[][] squareTable = null;
	private long[][] powerTable = null;

	/**
	 * Longs needed for t bits, for example t=163 gives (163+63)>>>6 = 3.
	 */
	int wordCount;

	public GF2mCurve(){
	}

	public GF2mCurve(int t, int a, byte[] b, byte[] n){

		wordCount = (t+63)>>>6;

		if((Utils.byteLength(b))>8*wordCount)
			throw new IllegalArgumentException("parameter b is not an element of GF(2^m)");

		if((Utils.byteLength(n))>8*wordCount) {
			throw new IllegalArgumentException("bit length EC order must not be greater than GF order");
		}

		coefA = a;
		// With t=163, b may have at most 24 bytes and is justified to 21, and n fills 6 ints.
		coefBBytes = Utils.justifyArray(b, (t+7)>>>3);    // b

		orderN = Utils.fromByteArray(n, 2*wordCount);                  // order = n
	
		long[][] reducing = FieldPolynomialTable.forDegree(t);

		if(reducing == null)
			throw new IllegalArgumentException("field order is not acceptable");

		fieldElementA = DSTU4145ECParams.computeMultiplicationTable(reducing[0]);

		polynomial = new int[reducing[1].length];
		for(int i=0; i<reducing[1].length; i++){
			polynomial[i] = (int)reducing[1][i];
		}
		baseX = reducing[2];
		baseY = reducing[3];

		GF2mField gf = new GF2mField(polynomial);

		coefBWords = LongArrayMath.toLongArray(coefBBytes, wordCount);                             // b in long
		
		// coefBWords is overwritten with the multiplyWithPowers result, while coefBBytes keeps b
		// as given.
		multiplyWithPowers(gf, coefBWords);

	}

	/**
	 * Both this constructor and the last one leave baseX, baseY and fieldElementA null, so the
	 * multiply methods need the constructors that take t.
	 */
	public GF2mCurve(int[] polynomial, int a, byte[] b, byte[] n){
		// этот конструктор не заполняет поле fieldElementA

		wordCount = ((polynomial[0])+63)>>>6;

		if((Utils.byteLength(b))>8*wordCount)
			throw new IllegalArgumentException("parameter b is not an element of GF(2^m)");

		if((Utils.byteLength(n))>8*wordCount) {
			throw new IllegalArgumentException("bit length EC order must not be greater than GF order");
		}
	

		this.polynomial = Utils.copy(polynomial);

		coefA = a;
		coefBBytes = Utils.justifyArray(b, (polynomial[0]+7)>>>3);
		coefBWords = LongArrayMath.toLongArray(coefBBytes, wordCount);                             // b in long
		orderN = Utils.fromByteArray(n, 2*wordCount);                  // order = n

	}

	/**
	 * coefBBytes comes from b but coefBWords is taken from the parameter n, and order is stored by
	 * reference; no size checks or multiplyWithPowers pass run here.
	 */
	public GF2mCurve(int t, int a, long[] b, long[] n, int[] order){

		wordCount = (t+63)>>>6;

		coefA = a;
		coefBBytes = LongArrayMath.toByteArray(b, (t+7)>>>3);    // b

		orderN = order;                  // order = n
		coefBWords = n;

		long[][] reducing = FieldPolynomialTable.forDegree(t);

		fieldElementA = DSTU4145ECParams.computeMultiplicationTable(reducing[0]);

		polynomial = new int[reducing[1].length];
		for(int i=0; i<reducing[1].length; i++) {
			polynomial[i] = (int)reducing[1][i];
		}

		baseX = reducing[2];
		baseY = reducing[3];



	}

	/**
	 * The arrays are stored by reference, so later changes made by the caller show through.
	 */
	public GF2mCurve(int[] pol, int a, long[] b, int[] order){

		wordCount = ((pol[0])+63)>>>6;

		this.polynomial = pol;
		this.coefA = a;
		this.coefBWords = b;
		orderN = order;
		coefBBytes = LongArrayMath.toByteArray(b, (this.polynomial[0]+7)>>>3);

	}
	/**
	 * Throws IllegalArgumentException on the first rule that fails and changes no state.
	 */
	final
	void validateParams()
	{
		final long[] b = coefBWords;
		final int t = polynomial[0];
		final GF2mField basefield = new GF2mField(polynomial);
		final IntArrayMath arrayMath = basefield.getArithmetic();
		
		// A caller-supplied polynomial must have 3 or 5 strictly decreasing exponents and be
		// primitive; polynomials from the table skip these checks.
		if (fieldElementA==null){
			for (int i=1; i<polynomial.length; i++){
				if (polynomial[i-1]<=polynomial[i]) {
					throw new IllegalArgumentException("representation of field polynomial is incorrect");
				}
			}
			if ((polynomial.length != 3) && (polynomial.length != 5)) {
				throw new IllegalArgumentException("field polynomial must be trinomial or pentanomial");
			}
			if(!DSTU4145ECParams.isPrimitive(basefield, this.polynomial)){
				throw new IllegalArgumentException("field polynomial is not primitive");
				
			}
		}

		if ((coefA != 0) && (coefA != 1)) {
			throw new IllegalArgumentException("parameter a must be 0 or 1");
		}
		if (LongArrayMath.bitLength(b) > t) {
			throw new IllegalArgumentException("parameter b is not an element of GF(2^m)");
		}
		if (LongArrayMath.bitLength(b) == 0) {
			throw new IllegalArgumentException("parameter b is zero");
		}
		// A single-word n must exceed 2; then n must be a probable prime of at most t bits and
		// pass the MOV check.
		if (orderN.length == 1 && orderN[0] <= 2) {
			throw new IllegalArgumentException("parameter n must be greater than 2");
		}
		if (!IntArrayMath.isProbablePrime(orderN)) {
			throw new IllegalArgumentException("base point order must be prime");
		}
		if (IntArrayMath.bitLength(orderN) > t) {
			throw new IllegalArgumentException("bit length EC order must not be greater than GF order");
		}
		if (!DSTU4145ECParams.checkMovCondition(arrayMath, orderN, polynomial[0])){
			throw new IllegalArgumentException("Menezes-Okamoto-Vanstoune condition is not met");
		}
		
		// Both buffers hold 2*wordCount ints: for t=163 that is 192 bits, enough for 2^160 and
		// 2^163.
		int[] sqrt = new int[wordCount<<1];
		int[] scalar = new int[wordCount<<1];
	
		IntArrayMath.shiftLeft(arrayMath.one(), 160, sqrt); // 2^160
		IntArrayMath.shiftLeft(arrayMath.one(), t, scalar); // 2^t
		arrayMath.sqrt(scalar, scalar);
		
		if ( ( 2*(2*arrayMath.add(scalar, arrayMath.one(), scalar)+arrayMath.add(scalar, scalar, scalar))+arrayMath.add(scalar, scalar, scalar) ) > 0
				 || ( IntArrayMath.compare(orderN, sqrt) < 0 )
				 || ( IntArrayMath.compare(orderN, scalar) < 0 ) ){
			throw new IllegalArgumentException("condition n >= max(2^160, sqrt(2^(m + 4)) + 4) is not met");
		}

	}

	/**
	 * Bit t-1-j of X picks row j, and only bits 0..t-1 of each row count; X needs at least
	 * getWordCount() words, with the most significant word first.
	 */
	final
	void multiplyWithPowers (GF2mField basefield, long[] X)
	{

		final int t = basefield.getPolynomial()[0];
		final int length = basefield.getWordCount();

		// Row 0 is baseX and each later row is the square of the one before; the lock stops two
		// threads building the table at once, after which it is only read.
		synchronized (this) {
			if (powerTable == null) {
				powerTable = new long[t][];
				powerTable[0] = baseX;
				for (int n=1; n<t; n++) {
					powerTable[n] = new long[length];
					basefield.square(powerTable[n - 1], powerTable[n]);
				}
			}
		}

		final long[] res = new long[length];
		int resBit = t-1;
		int Xbit = resBit;

		for (int j=0; j<t; j++) {
			long t1 = (X[length-1-(Xbit>>>6)]>>>Xbit--)&1L;
			final long[] t2 = powerTable[j];
			for (int i=0; i<t; i++) {
				// t1 is 1 or 0, so a set bit copies bit i of the row and a clear bit leaves res
				// unchanged, with no branch on X.
				res[length-1-(i>>>6)] ^= (t1&(t2[length-1-(i>>>6)]>>>i))<<i;
			}
		}

		LongArrayMath.copy(res, X);
		Utils.clean(res);

	}

	/**
	 * Bit i of X picks row i, whose bits are read in reverse: bit k of the result takes bit t-1-k
	 * of the row.
	 */
	final
	void multiplyWithSquares (GF2mField basefield, long[] X){

		final int t = basefield.getPolynomial()[0];
		final int length = basefield.getWordCount();

		synchronized (this) {
			if (squareTable == null) {
				final long[] w = baseY;
				squareTable = new long[t][];
				squareTable[0] = new long[length];
				for (int i=0; i<length; i++) {
					squareTable[0][i] = 0xFFFFFFFFFFFFFFFFL;
				}
				// Row 0 is all ones cut to t bits; each later row is built from the previous row
				// and baseY.
				LongArrayMath.maskToBitLength(squareTable[0], t);

				for (int i=1; i<t; i++) {
					squareTable[i] = new long[length];
					final long[] u = squareTable[i-1];
					final long[] v = squareTable[i];
					final long[] a = w;
					final long[] b = u;

					final int m = polynomial[0];
					final int words = (m+63)>>6;

					final long a_all[] = new long[words];
					final long b_all[] = new long[words];
					// a_all gets the previous row and b_all gets baseY.
					LongArrayMath.copy(b, a_all);
					LongArrayMath.copy(a, b_all);

					// Each output bit is a parity over cyclically shifted positions taken modulo
					// m, using m-1 index pairs from fieldElementA plus a final entry at 2m-2, so
					// the table needs at least 2m-1 entries.
					for(int k=0; k<m; k++){
						int t1 = 0;
						for(int l=0; l<m-1; l++){

							final long x1 = LongArrayMath.getBit(b_all, (int)(k+1+fieldElementA[2*l])%m);
							final long x2 = LongArrayMath.getBit(b_all, (int)(k+1+fieldElementA[2*l+1])%m);
							final long y = LongArrayMath.getBit(a_all, (k+1+l)%m);
							t1^=(x2^x1)&y;
						}
						final long x1 = LongArrayMath.getBit(b_all, (int)(k+1+fieldElementA[2*m-2])%m);
						final long y = LongArrayMath.getBit(a_all, (k+1+m-1)%m);
						t1^=x1&y;
						long[] aint = v;
						long a22 = t1;
						aint[words-1-(k>>>6)] ^= ((long)a22)<<k;

					}

				}

			}
		}

		final long[] res = new long[length];
		int m = t-1;
		for (int i=0; i<t; i++) {
			final long[] sq = squareTable[i];
			long t1 = ((X[length-1-(i>>>6)]>>>i)&1L);
			long r = t1;
			int e = m;
			for (int k=0; k<t; k++) {
				res[length-1-(k>>>6)] ^= (r&(sq[length-1-(e>>>6)]>>>e))<<(k);
				e--;
			}
		}

		LongArrayMath.copy(res, X);
		Utils.clean(res);

	}

	/**
	 * Table data and coefBWords are left out of the comparison.
	 */
	@Override
	public final
	boolean equals (Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof GF2mCurve)) return false;

		final GF2mCurve other = (GF2mCurve)obj;
		if (this.coefA != other.coefA) return false;
		if (!IntArrayMath.equals(this.polynomial, other.polynomial)) return false;
		if (!IntArrayMath.equals(this.coefBBytes, other.coefBBytes)) return false;
		if (!IntArrayMath.equals(this.orderN, other.orderN)) return false;

		return true;
	}

	@Override
	public final
	int hashCode ()
	{
		// Uses only n, which equal objects share, so it agrees with equals.
		return IntArrayMath.hashCode(orderN);
	}

}
