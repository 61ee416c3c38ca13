/*
 * Modular arithmetic on big-endian int arrays (index 0 is the most significant word) for one fixed
 * modulus, with the reduction method picked by configure. The methods are Montgomery reduction,
 * two word-level shortcuts for 8-word moduli of special shape, or a general multiplyMod, plus a
 * delegate mode that runs exponentiation in a Montgomery-configured twin. multiply and square
 * build a double-length product in a shared buffer and pass it to reduce, and exponentiation,
 * inversion and square roots are built from those calls. Every scratch array is an instance field
 * reused across calls, so calls on one instance must not overlap. Operands are expected to be
 * below the modulus and in the form toMontgomery produces for the current mode.
 */
package com.melrinia.security.core;

import java.util.Random;

public final class MontgomeryField {

	/**
	 * Word count of the modulus; every operand and result array is expected to have this length.
	 */
	private final int size;
	private final IntArrayMath ops;

	/**
	 * Kept as the caller's array; getModulus hands out a clone.
	 */
	private final int[] modulus;

	private final int[] zero;
	/**
	 * Montgomery form of 1 (R mod modulus) in MODE_MONTGOMERY and plain 1 in the other modes; it
	 * is the start value of exponentiation and entry 0 of every power table.
	 */
	private final int[] one;
	private final int[] rSquared;

	/**
	 * Twin field built with configMode 2; only set in MODE_DELEGATE, where multiplySimultaneous
	 * hands its work to it.
	 */
	private MontgomeryField delegate = null;
	/**
	 * Selects the reduce branch: MODE_MONTGOMERY, 3 and 4 for the special 8-word moduli, and
	 * anything else falls to multiplyMod.
	 */
	private int mode;

	public static final int MODE_NONE = 0;
	public static final int MODE_DELEGATE = 1;
	public static final int MODE_MONTGOMERY = 2;

	/**
	 * −modulus⁻¹ mod 2^32 of the least significant word; only set when Montgomery mode is chosen.
	 */
	private int montInverse;
	/**
	 * Index of the least significant word, because arrays are big-endian.
	 */
	private final int lastIndex;

	/**
	 * In mode 3 this is the negated low word, which read as a positive int equals 2^256 − modulus.
	 * In mode 4 it is twice the low word, because 2^256 ≡ −2·low (mod modulus) there.
	 */
	private int specialConst;
	/**
	 * Count of leading words of the modulus outside its significant words; R is 2^(32·(size −
	 * shiftWords)), and Montgomery reduction skips these words.
	 */
	private final int shiftWords;

	/**
	 * Holds xa's delegate form in MODE_DELEGATE, and R mod modulus while configure builds montOne.
	 */
	private final int[] scratchA;
	private final int[] scratchB;

	private final int[] montInput;
	/**
	 * R² mod modulus in Montgomery mode, so a Montgomery product with it multiplies by R; R⁻¹ mod
	 * modulus otherwise. invert uses it to remove the power of two its loop leaves.
	 */
	private final int[] montOne;
	/**
	 * Buffers for the even-modulus branch of invert, which divides by a power of two modulo the
	 * odd part.
	 */
	private final int[] shiftWide;
	private final int[] shiftProduct;
	private final int[] shiftBuffer;
	private final int[] shiftCopy;

	/**
	 * configMode 0 gives MODE_DELEGATE with a twin configured by configMode 2.
	 */
	public MontgomeryField(int[] modulus) {
		this(modulus, 0);
	}

	/**
	 * All buffers are allocated before configure runs, because configure already converts,
	 * multiplies and inverts through them.
	 */
	public MontgomeryField(int[] modulus, int configMode) {
		this.modulus = modulus;
		this.size = modulus.length;
		this.ops = new IntArrayMath(size);
		this.lastIndex = size - 1;
		this.shiftWords = size - ByteIntPack.significantWords(modulus);
		this.one = new int[size];
		this.rSquared = new int[size];
		this.zero = ops.zero();
		this.wideProduct = new int[size << 1];
		this.squareBuffer = new int[size << 1];
		this.montInput = new int[size << 1];
		this.reduceBuffer = new int[(size << 1) + 1];
		this.invA = new int[size];
		this.invB = new int[size];
		this.invX = new int[size];
		this.invY = new int[size];
		this.tempA = new int[size];
		this.tempB = new int[size];
		this.tempC = new int[size];
		this.tempD = new int[size];
		this.tempE = new int[size];
		this.tempF = new int[size];
		this.tempG = new int[size];
		this.tempH = new int[size];
		this.tempI = new int[size];
		this.tempJ = new int[size];
		this.ladderR0 = new int[size];
		this.ladderR1 = new int[size];
		this.ladderX = new int[size];
		this.ladderZ = new int[size];
		this.ladderTmp = new int[size];
		this.shiftWide = new int[size << 1];
		this.shiftProduct = new int[size << 1];
		this.shiftBuffer = new int[size];
		this.shiftCopy = new int[size];
		this.montOne = new int[size];
		this.scratchA = new int[size];
		this.accumulator = new int[size];
		this.powerBase = new int[size];
		this.sqTemp = new int[size];
		// One NAF digit per exponent bit, size·32 entries.
		this.windowA = new int[size << 5];
		// Sixteen odd powers, for window digits 1 to 31.
		this.precompA = new int[16][size];
		this.scratchB = new int[size];
		this.windowB = new int[size << 5];
		this.precompB = new int[16][size];
		this.configure(configMode);
	}

	/**
	 * configMode 0 and unknown values give MODE_DELEGATE, 1 forces MODE_MONTGOMERY, and 2 looks
	 * for a special 8-word shape before falling back to Montgomery. Afterwards one, rSquared and
	 * montOne are rebuilt in the chosen representation, so this must run before any arithmetic.
	 */
	public final void configure(int configMode) {
		switch (configMode) {
		case 0:
			mode = MODE_DELEGATE;
			delegate = new MontgomeryField(modulus, 2);
			break;
		case 1:
			mode = MODE_MONTGOMERY;
			montInverse = negInverseWord(modulus);
			break;
		case 2:
			// Mode 3 needs words 0 to 6 all equal to 0xffffffff. Mode 4 needs 0x80000000 on top,
			// zero middle words and a low word below 2^31.
			if (size == 8) {
				if (modulus[0] == -1) {
					int i = 0;
					while (i < lastIndex && modulus[i] == -1) i++;
					if (i == lastIndex) {
						mode = 3;
						specialConst = -modulus[lastIndex];
					}
				} else if (modulus[0] == Integer.MIN_VALUE) {
					int i = 1;
					while (i < lastIndex && modulus[i] == 0) i++;
					if (i == lastIndex && modulus[lastIndex] > 0) {
						mode = 4;
						specialConst = modulus[lastIndex] << 1;
					}
				}
			}
			// On a freshly built instance mode is still MODE_NONE here when neither shape matched.
			if (mode == 0) {
				mode = MODE_MONTGOMERY;
				montInverse = negInverseWord(modulus);
			}
			break;
		default:
			mode = MODE_DELEGATE;
			delegate = new MontgomeryField(modulus, 2);
			break;
		}
		// The conversion depends on the mode chosen above, so these calls come after the switch.
		toMontgomery(ops.one(), one);
		toMontgomery(ops.rSquared(), rSquared);
		if (mode == MODE_MONTGOMERY) {
			int i;
			// Fills montInput with R² − 1 (all ones below 2·shiftWords zero words), reduces it and
			// adds 1, giving R² mod modulus. Example: size 8 with shiftWords 0 gives 2^512 − 1,
			// which becomes 2^512 mod n.
			for (i = 0; i < shiftWords << 1; i++) {
				montInput[i] = 0;
			}
			for (i = shiftWords << 1; i < size << 1; i++) {
				montInput[i] = -1;
			}
			ops.multiplyMod(montInput, modulus, null, montOne);
			ops.add(montOne, ops.one(), montOne);
		} else {
			// A single 1 at word size − 1 + shiftWords is R. Example: word 7 of 16 is bit 256, so
			// R = 2^256. R is reduced, then inverted to get R⁻¹.
			ByteIntPack.copy(zero, montInput);
			montInput[size - 1 + shiftWords] = 1;
			ops.multiplyMod(montInput, modulus, null, scratchA);
			invertBinary(scratchA, montOne);
		}
	}

	public final IntArrayMath getOps() {
		return ops;
	}

	public final int[] getZero() {
		return (int[]) zero.clone();
	}

	public final int[] getOne() {
		return (int[]) one.clone();
	}

	public final int[] getRSquared() {
		return (int[]) rSquared.clone();
	}

	public final int[] getModulus() {
		return (int[]) modulus.clone();
	}

	/**
	 * In Montgomery mode, a written at word offset shiftWords of the reset double-length buffer
	 * stands for a·R, and multiplyMod turns it into a·R mod modulus. Other modes keep plain
	 * values, so a is copied.
	 */
	public final void toMontgomery(int[] a, int[] out) {
		if (mode == MODE_MONTGOMERY) {
			ByteIntPack.copy(zero, montInput);
			System.arraycopy(a, 0, montInput, shiftWords, size);
			ops.multiplyMod(montInput, modulus, null, out);
		} else {
			ByteIntPack.copy(a, out);
		}
	}

	/**
	 * Montgomery reduction divides by R, which undoes toMontgomery.
	 */
	public final void fromMontgomery(int[] a, int[] out) {
		if (mode == MODE_MONTGOMERY) {
			reduceWordwise(a, out);
		} else {
			ByteIntPack.copy(a, out);
		}
	}

	/**
	 * Both inputs must be below the modulus, so a + b < 2·modulus and one conditional subtraction
	 * is enough. The carry test covers sums that overflow the word count. Example with modulus 7:
	 * 5 + 4 = 9, which becomes 2.
	 */
	public final void add(int[] a, int[] b, int[] out) {
		int carry = ops.add(a, b, out);
		if (carry > 0 || IntArrayMath.compare(out, modulus) >= 0) {
			ops.subtract(out, modulus, out);
		}
	}

	/**
	 * A negative borrow means a < b, and adding the modulus once brings the value back into range.
	 * Example with modulus 7: 2 − 5 = −3, plus 7 gives 4.
	 */
	public final void subtract(int[] a, int[] b, int[] out) {
		int borrow = ops.subtract(a, b, out);
		if (borrow < 0) {
			ops.add(out, modulus, out);
		}
	}

	private final int[] wideProduct;
	private final int[] squareBuffer;

	/**
	 * Builds the full 2·size-word product in wideProduct and then calls reduce. out is written
	 * only after both operands are read, so out may be a or b, which multiplySimultaneous relies
	 * on. In Montgomery mode the result carries a factor R⁻¹.
	 */
	public final void multiply(int[] a, int[] b, int[] out) {
		if (size == 8) {
			int[] wide = wideProduct;
			int[] bw = b;
			int[] aw = a;
			// split both operands into nine 29-bit limbs, least significant first
			int a0 = aw[0];
			int a1 = aw[1];
			int a2 = aw[2];
			int a3 = aw[3];
			int a4 = aw[4];
			int a5 = aw[5];
			int a6 = aw[6];
			int a7 = aw[7];
			// x0 is bits 0 to 28 of the low word a7. Each later limb joins the leftover high bits
			// of one word with low bits of the next; for example, x1 is the top 3 bits of a7 plus
			// the low 26 bits of a6. Eight full limbs cover 232 bits, so x8 is a0's top 24 bits.
			long x0 = a7 & 0x1fffffff;
			long x1 = a7 >>> 29 | (a6 & 0x3ffffff) << 3;
			long x2 = a6 >>> 26 | (a5 & 0x7fffff) << 6;
			long x3 = a5 >>> 23 | (a4 & 0xfffff) << 9;
			long x4 = a4 >>> 20 | (a3 & 0x1ffff) << 12;
			long x5 = a3 >>> 17 | (a2 & 0x3fff) << 15;
			long x6 = a2 >>> 14 | (a1 & 0x7ff) << 18;
			long x7 = a1 >>> 11 | (a0 & 0xff) << 21;
			long x8 = a0 >>> 8;
			int b0 = bw[0];
			int b1 = bw[1];
			int b2 = bw[2];
			int b3 = bw[3];
			int b4 = bw[4];
			int b5 = bw[5];
			int b6 = bw[6];
			int b7 = bw[7];
			long y0 = b7 & 0x1fffffff;
			long y1 = b7 >>> 29 | (b6 & 0x3ffffff) << 3;
			long y2 = b6 >>> 26 | (b5 & 0x7fffff) << 6;
			long y3 = b5 >>> 23 | (b4 & 0xfffff) << 9;
			long y4 = b4 >>> 20 | (b3 & 0x1ffff) << 12;
			long y5 = b3 >>> 17 | (b2 & 0x3fff) << 15;
			long y6 = b2 >>> 14 | (b1 & 0x7ff) << 18;
			long y7 = b1 >>> 11 | (b0 & 0xff) << 21;
			long y8 = b0 >>> 8;
			// Karatsuba-style partial products
			long p0 = x0 * y0;
			long p1 = x1 * y1;
			long p2 = x2 * y2;
			long p3 = x3 * y3;
			long p4 = x4 * y4;
			long p5 = x5 * y5;
			long p6 = x6 * y6;
			long p7 = x7 * y7;
			long p8 = x8 * y8;
			// The k terms are cross sums within a group of three limbs, e.g. k01 = x0·y1 + x1·y0.
			// k02 also adds p1, so it is the whole middle coefficient x0·y2 + x1·y1 + x2·y0.
			long k01 = (x1 + x0) * (y1 + y0) - p1 - p0;
			long k02 = (x2 + x0) * (y2 + y0) - p2 - p0 + p1;
			long k12 = (x2 + x1) * (y2 + y1) - p2 - p1;
			long k34 = (x4 + x3) * (y4 + y3) - p4 - p3;
			long k35 = (x5 + x3) * (y5 + y3) - p5 - p3 + p4;
			long k45 = (x5 + x4) * (y5 + y4) - p5 - p4;
			long k67 = (x7 + x6) * (y7 + y6) - p7 - p6;
			long k68 = (x8 + x6) * (y8 + y6) - p8 - p6 + p7;
			long k78 = (x8 + x7) * (y8 + y7) - p8 - p7;
			// The limbs form three groups (0–2, 3–5, 6–8). xa, xb and xc add two groups limb by
			// limb, so the same three-term scheme yields the products between groups.
			long xa2 = x5 + x2;
			long xa1 = x4 + x1;
			long xa0 = x3 + x0;
			long ya2 = y5 + y2;
			long ya1 = y4 + y1;
			long ya0 = y3 + y0;
			long qa0 = xa0 * ya0;
			long qa1 = xa1 * ya1;
			long qa2 = xa2 * ya2;
			long xb2 = x8 + x2;
			long xb1 = x7 + x1;
			long xb0 = x6 + x0;
			long yb2 = y8 + y2;
			long yb1 = y7 + y1;
			long yb0 = y6 + y0;
			long qb0 = xb0 * yb0;
			long qb1 = xb1 * yb1;
			long qb2 = xb2 * yb2;
			long xc2 = x8 + x5;
			long xc1 = x7 + x4;
			long xc0 = x6 + x3;
			long yc2 = y8 + y5;
			long yc1 = y7 + y4;
			long yc0 = y6 + y3;
			long qc0 = xc0 * yc0;
			long qc1 = xc1 * yc1;
			long qc2 = xc2 * yc2;
			// carry propagation into 29-bit result limbs
			long carry = p0 >>> 29;
			long d0 = p0 & 0x1fffffffL;
			long acc = carry + k01;
			carry = acc >>> 29;
			long d1 = acc & 0x1fffffffL;
			acc = carry + k02;
			carry = acc >>> 29;
			long d2 = acc & 0x1fffffffL;
			acc = carry + (k12 + (qa0 - p0 - p3));
			carry = acc >>> 29;
			long d3 = acc & 0x1fffffffL;
			acc = carry + (p2 + ((xa1 + xa0) * (ya1 + ya0) - qa1 - qa0 - k01 - k34));
			carry = acc >>> 29;
			long d4 = acc & 0x1fffffffL;
			acc = carry + ((xa2 + xa0) * (ya2 + ya0) - qa2 - qa0 + qa1 - k02 - k35);
			carry = acc >>> 29;
			long d5 = acc & 0x1fffffffL;
			acc = carry + ((xa2 + xa1) * (ya2 + ya1) - qa2 - qa1 - k12 - k45 + (qb0 - p6 - p0 + p3));
			carry = acc >>> 29;
			long d6 = acc & 0x1fffffffL;
			acc = carry + (qa2 - p2 - p5 + ((xb1 + xb0) * (yb1 + yb0) - qb1 - qb0 - k67 - k01 + k34));
			carry = acc >>> 29;
			long d7 = acc & 0x1fffffffL;
			acc = carry + ((xb2 + xb0) * (yb2 + yb0) - qb2 - qb0 + qb1 - k68 - k02 + k35);
			carry = acc >>> 29;
			long d8 = acc & 0x1fffffffL;
			acc = carry + ((xb2 + xb1) * (yb2 + yb1) - qb2 - qb1 - k78 - k12 + k45 + (qc0 - p6 - p3));
			carry = acc >>> 29;
			long d9 = acc & 0x1fffffffL;
			acc = carry + (qb2 - p8 - p2 + p5 + ((xc1 + xc0) * (yc1 + yc0) - qc1 - qc0 - k67 - k34));
			carry = acc >>> 29;
			long d10 = acc & 0x1fffffffL;
			acc = carry + ((xc2 + xc0) * (yc2 + yc0) - qc2 - qc0 + qc1 - k68 - k35);
			carry = acc >>> 29;
			long d11 = acc & 0x1fffffffL;
			acc = carry + ((xc2 + xc1) * (yc2 + yc1) - qc2 - qc1 - k78 - k45 + p6);
			carry = acc >>> 29;
			long d12 = acc & 0x1fffffffL;
			acc = carry + (qc2 - p8 - p5 + k67);
			carry = acc >>> 29;
			long d13 = acc & 0x1fffffffL;
			acc = carry + k68;
			carry = acc >>> 29;
			long d14 = acc & 0x1fffffffL;
			acc = carry + k78;
			carry = acc >>> 29;
			long d15 = acc & 0x1fffffffL;
			acc = carry + p8;
			carry = acc >>> 29;
			long d16 = acc & 0x1fffffffL;
			// Repacks the 29-bit digits into 32-bit words, with the least significant in wide[15].
			// Digit dk starts at bit 29k. Example: wide[6] covers bits 288 to 319, so it takes
			// d9's top two bits, all of d10 shifted by 2, and d11's lowest bit at bit 31.
			wide[15] = (int) (d1 << 29 | d0);
			wide[14] = (int) (d2 << 26 | d1 >>> 3);
			wide[13] = (int) (d3 << 23 | d2 >>> 6);
			wide[12] = (int) (d4 << 20 | d3 >>> 9);
			wide[11] = (int) (d5 << 17 | d4 >>> 12);
			wide[10] = (int) (d6 << 14 | d5 >>> 15);
			wide[9] = (int) (d7 << 11 | d6 >>> 18);
			wide[8] = (int) (d8 << 8 | d7 >>> 21);
			wide[7] = (int) (d9 << 5 | d8 >>> 24);
			wide[6] = (int) (d11 << 31 | d10 << 2 | d9 >>> 27);
			wide[5] = (int) (d12 << 28 | d11 >>> 1);
			wide[4] = (int) (d13 << 25 | d12 >>> 4);
			wide[3] = (int) (d14 << 22 | d13 >>> 7);
			wide[2] = (int) (d15 << 19 | d14 >>> 10);
			wide[1] = (int) (d16 << 16 | d15 >>> 13);
			wide[0] = (int) (carry << 13 | d16 >>> 16);
		} else if (size == 32) {
			int[] wide = wideProduct;
			int[] bw = b;
			int[] aw = a;
			for (int i = 63; i >= 0; i--)
				wide[i] = 0;
			for (int i = 31; i >= 0; i--) {
				long carry = 0;
				long aw_i = aw[i] & 0xffffffffL;
				for (int j = 31; j >= 0; j -= 2) {
					carry += (wide[i + j + 1] & 0xffffffffL) + aw_i * (bw[j] & 0xffffffffL);
					wide[i + j + 1] = (int) carry;
					carry >>>= 32;
					carry += (wide[i + j] & 0xffffffffL) + aw_i * (bw[j - 1] & 0xffffffffL);
					wide[i + j] = (int) carry;
					carry >>>= 32;
				}
				wide[i] = (int) carry;
			}
		} else {
			ops.multiply(a, b, wideProduct);
		}
		reduce(wideProduct, out);
	}

	/**
	 * Plain product reduced by multiplyMod, with no Montgomery factor even in Montgomery mode;
	 * wideProduct is zeroed afterwards.
	 */
	public final void multiplyAndReduce(int[] a, int[] b, int[] out) {
		ops.multiply(a, b, wideProduct);
		ops.multiplyMod(wideProduct, modulus, null, out);
		ByteIntPack.clear(wideProduct);
	}

	private final int[] accumulator;
	private final int[] powerBase;
	private final int[] sqTemp;

	public final void square(int[] a, int[] out) {
		if (size == 8) {
			long a0 = a[0] & 0xffffffffL;
			long a1 = a[1] & 0xffffffffL;
			long a2 = a[2] & 0xffffffffL;
			long a3 = a[3] & 0xffffffffL;
			long a4 = a[4] & 0xffffffffL;
			long a5 = a[5] & 0xffffffffL;
			long a6 = a[6] & 0xffffffffL;
			long a7 = a[7] & 0xffffffffL;
			// column-wise squaring, from the least significant word upwards
			long r15 = a7 * a7;
			// One cross term is doubled without overflow by splitting at bit 31: twice its low 31
			// bits stays in the column and prod >>> 31 goes up. Columns with several cross terms
			// sum them first and double once through hi << 1.
			long prod = a7 * a6;
			long hi = prod >>> 31;
			long r14 = ((prod & 0x7fffffffL) << 1) + (r15 >>> 32);
			long carry = hi + (r14 >>> 32);
			prod = a7 * a5;
			hi = prod >>> 31;
			long sum = ((prod & 0x7fffffffL) << 1) + carry;
			carry = hi + (sum >>> 32);
			long r13 = (sum & 0xffffffffL) + a6 * a6;
			carry += r13 >>> 32;
			prod = a7 * a4;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a6 * a5;
			hi += sum >>> 32;
			long r12 = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (r12 >>> 32);
			prod = a7 * a3;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a6 * a4;
			hi += sum >>> 32;
			sum = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (sum >>> 32);
			long r11 = (sum & 0xffffffffL) + a5 * a5;
			carry += r11 >>> 32;
			prod = a7 * a2;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a6 * a3;
			hi += sum >>> 32;
			sum = (sum & 0xffffffffL) + a5 * a4;
			hi += sum >>> 32;
			long r10 = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (r10 >>> 32);
			prod = a7 * a1;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a6 * a2;
			hi += sum >>> 32;
			sum = (sum & 0xffffffffL) + a5 * a3;
			hi += sum >>> 32;
			sum = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (sum >>> 32);
			long r9 = (sum & 0xffffffffL) + a4 * a4;
			carry += r9 >>> 32;
			prod = a7 * a0;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a6 * a1;
			hi += sum >>> 32;
			sum = (sum & 0xffffffffL) + a5 * a2;
			hi += sum >>> 32;
			sum = (sum & 0xffffffffL) + a4 * a3;
			hi += sum >>> 32;
			long r8 = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (r8 >>> 32);
			prod = a6 * a0;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a5 * a1;
			hi += sum >>> 32;
			sum = (sum & 0xffffffffL) + a4 * a2;
			hi += sum >>> 32;
			sum = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (sum >>> 32);
			long r7 = (sum & 0xffffffffL) + a3 * a3;
			carry += r7 >>> 32;
			prod = a5 * a0;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a4 * a1;
			hi += sum >>> 32;
			sum = (sum & 0xffffffffL) + a3 * a2;
			hi += sum >>> 32;
			long r6 = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (r6 >>> 32);
			prod = a4 * a0;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a3 * a1;
			hi += sum >>> 32;
			sum = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (sum >>> 32);
			long r5 = (sum & 0xffffffffL) + a2 * a2;
			carry += r5 >>> 32;
			prod = a3 * a0;
			hi = prod >>> 32;
			sum = (prod & 0xffffffffL) + a2 * a1;
			hi += sum >>> 32;
			long r4 = ((sum & 0xffffffffL) << 1) + carry;
			carry = (hi << 1) + (r4 >>> 32);
			prod = a2 * a0;
			hi = prod >>> 31;
			sum = ((prod & 0x7fffffffL) << 1) + carry;
			carry = hi + (sum >>> 32);
			long r3 = (sum & 0xffffffffL) + a1 * a1;
			carry += r3 >>> 32;
			prod = a1 * a0;
			hi = prod >>> 31;
			long r2 = ((prod & 0x7fffffffL) << 1) + carry;
			long r1 = a0 * a0 + (hi + (r2 >>> 32));
			// r1 holds the top two words. Every other r is cut to its low 32 bits, because its
			// excess was already carried into the next column.
			squareBuffer[0] = (int) (r1 >>> 32);
			squareBuffer[1] = (int) r1;
			squareBuffer[2] = (int) r2;
			squareBuffer[3] = (int) r3;
			squareBuffer[4] = (int) r4;
			squareBuffer[5] = (int) r5;
			squareBuffer[6] = (int) r6;
			squareBuffer[7] = (int) r7;
			squareBuffer[8] = (int) r8;
			squareBuffer[9] = (int) r9;
			squareBuffer[10] = (int) r10;
			squareBuffer[11] = (int) r11;
			squareBuffer[12] = (int) r12;
			squareBuffer[13] = (int) r13;
			squareBuffer[14] = (int) r14;
			squareBuffer[15] = (int) r15;
		} else {
			ops.square(a, squareBuffer);
		}
		reduce(squareBuffer, out);
	}

	public final void multiplySimultaneous(int[] base, int[] exponent, int[] out) {
		multiplySimultaneous(base, exponent, null, null, null, null, out);
	}

	/**
	 * Computes xa^xb · ya^yb in one square-and-multiply pass from the top down, and a null base
	 * drops its factor. Each exponent uses either the caller's fixed-base table (from
	 * buildPowerTable or unpackTable) as a comb, or a width-5 window recoding over 16 odd powers.
	 */
	public final void multiplySimultaneous(int[] xa, int[] xb, int[][] xWindow, int[] ya, int[] yb, int[][] yWindow,
			int[] out) {

		// Bases are moved to the delegate's representation and the result moved back; window
		// tables are passed on unchanged.
		if (mode == MODE_DELEGATE) {
			int[] va = scratchA;
			int[] vb = scratchB;
			if (xa != null) {
				delegate.toMontgomery(xa, va);
			} else
				va = null;
			if (ya != null) {
				delegate.toMontgomery(ya, vb);
			} else
				vb = null;
			delegate.multiplySimultaneous(va, xb, xWindow, vb, yb, yWindow, out);
			delegate.fromMontgomery(out, out);
			return;
		}

		if (xa == null && ya == null)
			throw new RuntimeException("a && y are null");

		int xLen = 0;
		int yLen = 0;
		// xLen is the top bit index of xb, where the loop starts.
		if (xa != null && xWindow == null) {
			computeNaf(xb, 5, windowA);
			xLen = IntArrayMath.bitLength(xb) - 1;
			// the table for the previous base is reused
			if (!IntArrayMath.equals(xa, precompA[0])) {
				precomputeWindow(xa, 5, precompA);
			}
		}
		if (ya != null && yWindow == null) {
			computeNaf(yb, 5, windowB);
			yLen = IntArrayMath.bitLength(yb) - 1;
			precomputeWindow(ya, 5, precompB);
		}
		int xWindowLen = 0, yWindowLen = 0, xWindowSize = 0, yWindowSize = 0;
		// A table of 2^w entries gives w columns of windowSize = ceil(256/w) bits, so only
		// windowSize rounds are needed. Example: 16 entries give w = 4, windowSize 64, and rounds
		// 63 down to 0.
		if (xa != null && xWindow != null) {
			xLen = IntArrayMath.bitLength(xWindow.length) - 1;
			xWindowLen = xLen;
			xWindowSize = (xLen + 256 - 1) / xLen;
			xLen = xWindowSize - 1;
		}
		if (ya != null && yWindow != null) {
			yLen = IntArrayMath.bitLength(yWindow.length) - 1;
			yWindowLen = yLen;
			yWindowSize = (yLen + 256 - 1) / yLen;
			yLen = yWindowSize - 1;
		}
		// The longer exponent sets the round count; the shorter one adds nothing in rounds above
		// its own length.
		int chunks = (xLen > yLen ? xLen : yLen);
		ByteIntPack.copy(one, accumulator);
		// The first square is harmless because accumulator still holds one.
		for (int bit = chunks; bit >= 0; bit--) {
			square(accumulator, accumulator);
			if (xa != null) {
				windowStep(accumulator, xb, xWindow, xWindowSize, xWindowLen, windowA, precompA, bit);
			}
			if (ya != null) {
				windowStep(accumulator, yb, yWindow, yWindowSize, yWindowLen, windowB, precompB, bit);
			}
		}
		ByteIntPack.copy(accumulator, out);
		ByteIntPack.clear(windowA);
	}

	/**
	 * Multiplies acc by this exponent's factor at position chunk. With a comb table, that factor
	 * is the entry whose bit t is bit chunk + t·windowSize of val; otherwise it is the NAF digit
	 * at chunk.
	 */
	private void windowStep(int[] acc, int[] val, int[][] table, int windowSize, int windowLen, int[] naf,
			int[][] precomp, int chunk) {
		if (table != null) {
			// fixed-base comb: gather one bit from every column of the exponent
			if (chunk < windowSize) {
				int entry = 0;
				int top = val.length - 1;
				// Starting at the highest column and shifting left once per column leaves column t
				// in entry bit t, and columns past the end of val are skipped. Example: windowSize
				// 64, w 4, chunk 5 reads bits 197, 133, 69 and 5.
				int bit = chunk + (windowLen - 1) * windowSize;
				while (bit >>> 5 > top)
					bit -= windowSize;
				while (bit >= 0) {
					entry = (entry << 1) | (val[top - (bit >>> 5)] >>> bit & 1);
					bit -= windowSize;
				}
				if (entry != 0) {
					multiply(acc, table[entry], acc);
				}
			}
		} else if (chunk < naf.length) {
			// Digits are 0 or odd values 1 to 31, so nafVal >>> 1 lies in 0 to 15.
			int nafVal = naf[chunk];
			if (nafVal != 0) {
				// odd digit d selects the precomputed power d
				multiply(acc, precomp[nafVal >>> 1], acc);
			}
		}
	}

	/**
	 * Entry j is the product, over the set bits t of j, of base^(2^(t·windowSize)), with
	 * windowSize = ceil(256/total). Each round squares powerBase windowSize more times and fills
	 * the upper half from the lower half. Example: total 2 gives windowSize 128 and {one, b,
	 * b^(2^128), b·b^(2^128)}. base must be in this field's representation.
	 */
	public final int[][] buildPowerTable(int[] base, int total) {

		int windowSize = (total + 256 - 1) / total;
		int[][] table = new int[1 << total][size];
		ByteIntPack.copy(base, powerBase);
		ByteIntPack.copy(one, table[0]);
		ByteIntPack.copy(base, table[1]);
		for (int bit = 1; bit < total; bit++) {
			int span = 1 << bit;

			for (int sq = 0; sq < windowSize; sq++) {
				square(powerBase, powerBase);
			}

			for (int w = 0; w < span; w++) {
				multiply(table[w], powerBase, table[span | w]);
			}
		}
		return table;
	}

	/**
	 * Writes entries 1 to n − 1, each as byteSize bytes from ByteIntPack.toBytes, where byteSize
	 * is the modulus bit length rounded up to bytes. Entry 0 is left out because unpackTable
	 * rebuilds it as one. Example: a 256-bit modulus and 16 entries give 15·32 = 480 bytes.
	 */
	public static byte[] packTable(int[] moduli, int[][] w) {
		int byteSize = IntArrayMath.bitLength(moduli) + 7 >>> 3;
		int table = w.length;
		byte[] buffer = new byte[byteSize * (table - 1)];
		int offset = 0;
		for (int i = 1; i < table; i++) {
			byte[] wibytes = ByteIntPack.toBytes(w[i], byteSize);
			System.arraycopy(wibytes, 0, buffer, offset, byteSize);
			offset += byteSize;
		}
		return buffer;
	}

	/**
	 * Recovers w from the entry count, since count + 1 = 2^w; for example, 480 bytes of 32-byte
	 * entries give 16, so w = 4. Entries are read back without conversion, so they must already be
	 * in this field's representation.
	 */
	public final int[][] unpackTable(byte[] wen) {
		int byteSize = IntArrayMath.bitLength(modulus) + 7 >>> 3;
		int windows = IntArrayMath.bitLength(wen.length / byteSize + 1) - 1;
		if (wen.length % modulus.length != 0 || windows < 2 || windows > 21)
			throw new IllegalArgumentException("illegal size of precomputations");
		int table = 1 << windows;
		int[][] w = new int[table][];
		byte[] wbytes = new byte[byteSize];
		int pointer = 0;
		w[0] = new int[size];
		System.arraycopy(one, 0, w[0], 0, size);
		for (int i = 1; i < table; i++) {
			System.arraycopy(wen, pointer, wbytes, 0, byteSize);
			pointer += byteSize;
			w[i] = ByteIntPack.fromBytes(wbytes, size);
		}
		return w;
	}

	private final int[] windowA;
	private final int[][] precompA;
	private final int[] windowB;
	private final int[][] precompB;

	/**
	 * Scans the exponent from its top bit. After a 1 starts a window, five bits are collected,
	 * trailing zeros are stripped, and the odd value is stored at the bit of its lowest 1, so
	 * digit d at position i stands for d·2^i. Example: 10110b collects 22, which is stored as 11
	 * at naf[1]. A shorter last window is flushed after the loop.
	 */
	private static void computeNaf(int[] base, int windowSize, int[] naf) {
		int x = 0;
		int len = base.length;
		for (int bit = (len << 5) - 1; bit >= 0; bit--) {
			// Clearing here never erases a digit, because digits are only written at the current
			// or higher, already cleared positions.
			naf[bit] = 0;
			x = (x << 1) | (base[len - 1 - (bit >>> 5)] >>> bit & 1);
			if ((x & 0x10) == 0)
				continue;
			int shift = 0;
			while ((x & 1) == 0) {
				x >>= 1;
				shift++;
			}
			naf[bit + shift] = x;
			x = 0;
		}
		if (x != 0) {
			int shift = 0;
			while ((x & 1) == 0) {
				x >>= 1;
				shift++;
			}
			naf[shift] = x;
		}
	}

	// fills out[i] with the odd power a^(2i+1)
	private void precomputeWindow(int[] a, int naf, int[][] out) {
		square(a, sqTemp);
		int[][] x2 = out;
		ByteIntPack.copy(a, x2[0]);
		for (int i = 1; i < 16; i++) {
			multiply(x2[i - 1], sqTemp, x2[i]);
		}
	}

	/**
	 * Reduces a double-length x to size words in the mode's representation, reading x and writing
	 * out. Montgomery reduction divides by R, modes 3 and 4 fold the top half back in using the
	 * special shape, and other modes use multiplyMod.
	 */
	public final void reduce(int[] x, int[] out) {
		switch (mode) {
		case MODE_MONTGOMERY:
			// Unrolled path for a 32-word modulus whose top word is nonzero, so there is no shift.
			if (size == 32 && modulus[0] != 0) {
				int carryIn = 0;
				System.arraycopy(x, 0, reduceBuffer, 0, 64);
				for (int pos = 32; pos > 0; pos--) {
					// m makes the lowest remaining word vanish once m·modulus is added, and pos
					// then moves up a word. carryIn keeps the bit lost off each round's top so it
					// enters one word higher in the next round.
					long m = (reduceBuffer[pos + 31] & 0xffffffffL) * montInverse & 0xffffffffL;
					long carry = (reduceBuffer[pos + 31] & 0xffffffffL) + (modulus[31] & 0xffffffffL) * m;
					for (int i = 30; i >= 0; i--) {
						carry = (reduceBuffer[pos + i] & 0xffffffffL) + (modulus[i] & 0xffffffffL) * m
								+ (carry >>> 32);
						reduceBuffer[pos + i] = (int) carry;
					}
					long top = (reduceBuffer[pos - 1] & 0xffffffffL) + (carry >>> 32 & 0xffffffffL) + carryIn;
					reduceBuffer[pos - 1] = (int) top;
					carryIn = (int) (top >>> 32);
				}
				// The result is carryIn followed by reduceBuffer[0..31]. A set carryIn, a first
				// differing word larger than the modulus word, or full equality triggers one
				// subtraction.
				long diff = carryIn;
				int i = 0;
				while (diff == 0L && i < 32) {
					diff = (reduceBuffer[i] & 0xffffffffL) - (modulus[i] & 0xffffffffL);
					i++;
				}
				if (diff >= 0L) {
					for (int j = 31; j >= 0; j--) {
						// diff from the comparison is non-negative, so the low word starts without
						// a borrow; each later word borrows when the previous difference went
						// negative.
						diff = (reduceBuffer[j] & 0xffffffffL) - (modulus[j] & 0xffffffffL) - (diff < 0L ? 1 : 0);
						out[j] = (int) diff;
					}
				} else {
					System.arraycopy(reduceBuffer, 0, out, 0, 32);
				}
			} else {
				reduceWordwise(x, out);
			}
			break;
		case 3: {
			// modulus with all upper words 0xffffffff
			long acc = 0L;
			for (int i = lastIndex; i >= 0; i--) {
				acc = (acc >>> 32) + (x[i] & 0xffffffffL) * specialConst + (x[i + size] & 0xffffffffL);
				out[i] = (int) acc;
			}
			// Estimates how often the modulus fits into the folded value from high and out[0],
			// using the all-0xffffffff top words. The unsigned comparison with out[1] (sign bit
			// flipped) lowers q by one when the estimate is too big.
			long high = acc >>> 32;
			long sum = high + (out[0] & 0xffffffffL);
			long q = high + sum / 4294967295L;
			long rem = sum % 4294967295L;
			if (q != 0L) {
				if (q >= 4294967296L || (q * 4294967295L ^ Long.MIN_VALUE)
						> ((rem << 32) + (out[1] & 0xffffffffL) ^ Long.MIN_VALUE)) {
					q -= 1L;
				}
				// Subtracts q·modulus: the low word's factor is the modulus's low word and every
				// other factor is 0xffffffff, with diff >>> 63 carrying the borrow.
				long prod = q * (modulus[lastIndex] & 0xffffffffL);
				long diff = (out[lastIndex] & 0xffffffffL) - (prod & 0xffffffffL);
				out[lastIndex] = (int) diff;
				long qTimesWord = q * 4294967295L;
				for (int i = size - 2; i >= 0; i--) {
					prod = qTimesWord + (prod >>> 32) + (diff >>> 63);
					diff = (out[i] & 0xffffffffL) - (prod & 0xffffffffL);
					out[i] = (int) diff;
				}
				long borrow = high - (prod >>> 32) - (diff >>> 63);
				// A negative borrow means q was one too large, so the modulus is added back once.
				if (borrow < 0L) {
					long fix = (out[lastIndex] & 0xffffffffL) + (modulus[lastIndex] & 0xffffffffL);
					out[lastIndex] = (int) fix;
					for (int i = size - 2; i >= 0; i--) {
						fix = (out[i] & 0xffffffffL) + 4294967295L + (fix >>> 32);
						out[i] = (int) fix;
					}
				}
			}
			break;
		}
		case 4: {
			// modulus with the top bit set and zero middle words
			long acc = 0L;
			long diff = 0L;
			// Builds high·specialConst − low, the negation of the folded value, because 2^256 ≡
			// −specialConst here.
			for (int i = lastIndex; i >= 0; i--) {
				acc = (acc >>> 32) + (x[i] & 0xffffffffL) * specialConst;
				diff = (acc & 0xffffffffL) - (x[i + size] & 0xffffffffL) - (diff >>> 63);
				out[i] = (int) diff;
			}
			long top = (acc >>> 32) - (diff >>> 63);
			long topLow = top & 0xffffffffL;
			// A negative top means the folded value is positive, so out is negated. The modulus
			// (top word 0x80000000, low word specialConst/2) is then subtracted once if out is at
			// least the modulus.
			if (top < 0L) {
				long neg = 0L;
				for (int i = lastIndex; i >= 0; i--) {
					neg = -(out[i] & 0xffffffffL) - (neg >>> 63);
					out[i] = (int) neg;
				}
				int cmp = 0;
				for (int i = 0; i < size; i++) {
					if (out[i] != modulus[i]) {
						cmp = (out[i] ^ 0x80000000) > (modulus[i] ^ 0x80000000) ? 1 : -1;
						break;
					}
				}
				if (cmp >= 0) {
					long sub = (out[lastIndex] & 0xffffffffL) - (specialConst >>> 1);
					out[lastIndex] = (int) sub;
					for (int i = size - 2; i > 0; i--) {
						sub = (out[i] & 0xffffffffL) - (sub >>> 63);
						out[i] = (int) sub;
					}
					out[0] = (int) ((out[0] & 0xffffffffL) - 2147483648L - (sub >>> 63));
				}
				break;
			}
			// Otherwise q, the value's bits from 255 up and capped at one word, estimates how
			// often 2^255 + low fits, and q·modulus is subtracted.
			long q = (topLow << 1) + (out[0] >>> 31);
			if (q >= 4294967296L) {
				q -= 1L;
			}
			long prod = q * (specialConst >>> 1);
			diff = (out[lastIndex] & 0xffffffffL) - (prod & 0xffffffffL);
			out[lastIndex] = (int) diff;
			for (int i = size - 2; i > 0; i--) {
				prod = (prod >>> 32) + (diff >>> 63);
				diff = (out[i] & 0xffffffffL) - (prod & 0xffffffffL);
				out[i] = (int) diff;
			}
			long topProd = q * 2147483648L + (prod >>> 32) + (diff >>> 63);
			long low = (out[0] & 0xffffffffL) - (topProd & 0xffffffffL);
			out[0] = (int) low;
			long borrow = topLow - (topProd >>> 32) - (low >>> 63);
			// The wanted result is −v, where v is the value before the subtraction. On underflow
			// out is negated, giving q·modulus − v. Otherwise it becomes modulus − (v −
			// q·modulus), with a zero remainder forced to 0 instead of the modulus.
			if (borrow < 0L) {
				long neg = 0L;
				for (int i = lastIndex; i >= 0; i--) {
					neg = -(out[i] & 0xffffffffL) - (neg >>> 63);
					out[i] = (int) neg;
				}
			} else {
				int orAll = out[lastIndex];
				long neg = (specialConst >>> 1) - (out[lastIndex] & 0xffffffffL);
				out[lastIndex] = (int) neg;
				for (int i = lastIndex - 1; i > 0; i--) {
					orAll |= out[i];
					neg = -(out[i] & 0xffffffffL) - (neg >>> 63);
					out[i] = (int) neg;
				}
				int allBits = orAll | out[0];
				out[0] = (int) (2147483648L - (out[0] & 0xffffffffL) - (neg >>> 63));
				if (allBits == 0) {
					System.arraycopy(zero, 0, out, 0, out.length);
				}
			}
			break;
		}
		default:
			// MODE_DELEGATE and MODE_NONE keep plain values, so a full modular reduction is all
			// that is needed.
			ops.multiplyMod(x, modulus, null, out);
			break;
		}
	}

	private final int[] reduceBuffer;

	/**
	 * Montgomery reduction for any size and leading-zero count. reduceBuffer is read big-endian
	 * with its last index least significant. One round runs per significant modulus word, then the
	 * modulus is subtracted until the value is below it. The result is read from word 1 +
	 * shiftWords, and word 2·shiftWords holds the overflow above it.
	 */
	private void reduceWordwise(int[] x, int[] out) {
		int bufferLength = (size << 1) + 1;
		ByteIntPack.copy(x, reduceBuffer);
		int rounds = size - shiftWords;
		for (int i = 0; i < rounds; i++) {
			int i2 = bufferLength - 1 - i;
			// m is chosen so the current lowest word plus m times the significant modulus words
			// ends in a zero word; i2 walks up from that word.
			long m = reduceBuffer[i2] * montInverse & 0xffffffffL;
			long c = 0;
			for (int j = lastIndex; j >= shiftWords; j--, i2--) {
				c = (reduceBuffer[i2] & 0xffffffffL) + (modulus[j] & 0xffffffffL) * m + (c >>> 32);
				reduceBuffer[i2] = (int) c;
			}
			long top = (reduceBuffer[i2] & 0xffffffffL) + (c >>> 32);
			reduceBuffer[i2] = (int) top;
			// The carry out of the round ripples upward until a word does not wrap to zero,
			// stopping at the overflow word.
			if (top >>> 32 > 0L) {
				for (int k = i2 - 1; k >= 2 * shiftWords; k--) {
					reduceBuffer[k]++;
					if (reduceBuffer[k] != 0) {
						break;
					}
				}
			}
		}
		// Subtracts while the overflow word is set or the significant words are not below the
		// modulus. Equality also subtracts, leaving zero for the next pass.
		for (;;) {
			if (reduceBuffer[2 * shiftWords] == 0) {
				int j = 1 + shiftWords;
				while (j < size + 1 && reduceBuffer[j + shiftWords] == modulus[j - 1]) {
					j++;
				}
				if (j < size + 1
						&& (reduceBuffer[j + shiftWords] ^ 0x80000000) < (modulus[j - 1] ^ 0x80000000)) {
					System.arraycopy(reduceBuffer, 1 + shiftWords, out, 0, size);
					return;
				}
			}
			long borrow = 0L;
			for (int j = size; j > shiftWords; j--) {
				// borrow >> 32 is 0 or −1 and carries into the next higher word; the last one
				// decrements the overflow word.
				borrow = (reduceBuffer[j + shiftWords] & 0xffffffffL) - (modulus[j - 1] & 0xffffffffL) + (borrow >> 32);
				reduceBuffer[j + shiftWords] = (int) borrow;
			}
			reduceBuffer[2 * shiftWords] += (int) (borrow >> 32);
		}
	}

	private final int[] invA;
	private final int[] invB;
	private final int[] invX;
	private final int[] invY;

	/**
	 * Scans from the least significant word upward and returns the index of the lowest set bit,
	 * i.e. the count of trailing zero bits, or −1 for an empty or all-zero array. Example: {0,
	 * 0x10, 0} gives 32 + 4 = 36.
	 */
	public static int highestBit(int[] val) {
		int len = val.length;
		if (len == 0) {
			return -1;
		}
		int x = len - 1;
		while (x > 0 && val[x] == 0) {
			x--;
		}
		int bit = val[x];
		if (bit == 0) {
			return -1;
		}
		return ((len - 1 - x) << 5) + Integer.numberOfTrailingZeros(bit);
	}

	/**
	 * Computes a⁻¹ modulo the modulus in the mode's representation. For an odd modulus, zero
	 * throws, one is returned as is, and the binary loop's extra power of two is removed with
	 * montOne. An even modulus is split into 2^len times an odd part.
	 */
	public final void invert(int[] a, int[] out) {

		if ((modulus[lastIndex] & 1) == 0) {
			// even modulus: split off the power of two and combine both inverses
			int len = highestBit(modulus);
			ByteIntPack.copy(modulus, tempB);
			IntArrayMath.shiftRight(tempB, 0, len, tempB);
			MontgomeryField mfd = new MontgomeryField(tempB);
			mfd.invertBinary(a, tempA);
			// pinv and later qinvd are the inverses of a and m modulo 2^len, taken from their
			// lowest words.
			int pinv = lowBitsNegInverse(a, len);
			int[] src = one;
			int[] oddModulus = tempB;
			ByteIntPack.copy(oddModulus, shiftCopy);
			int qinv = negInverseWord(tempB);
			// Starts from one in the low half. For each full word of len it adds the multiple of m
			// that clears the lowest word and shifts down a word; leftover len mod 32 bits use a
			// masked multiplier and a bit shift. tempC ends as one·2^−len mod m.
			System.arraycopy(src, 0, shiftWide, size, size);
			IntArrayMath shiftOps = new IntArrayMath(2 * size);
			int fullWords = len >> 5;
			for (int i = 0; i < fullWords; i++) {
				shiftBuffer[lastIndex] = qinv * shiftWide[(size << 1) - 1];
				ops.multiply(shiftCopy, shiftBuffer, shiftProduct);
				shiftOps.add(shiftWide, shiftProduct, shiftWide);
				System.arraycopy(shiftWide, 0, shiftWide, size, size);
				System.arraycopy(zero, 0, shiftWide, 0, size);
			}
			int shiftBits = len & 0x1F;
			if (shiftBits != 0) {
				shiftBuffer[lastIndex] = qinv * shiftWide[(size << 1) - 1];
				shiftBuffer[lastIndex] &= (1 << shiftBits) - 1;
				ops.multiply(shiftCopy, shiftBuffer, shiftProduct);
				shiftOps.add(shiftWide, shiftProduct, shiftWide);
				IntArrayMath.shiftRight(shiftWide, 0, shiftBits, shiftWide);
			}
			System.arraycopy(shiftWide, size, tempC, 0, size);
			while (IntArrayMath.compare(tempC, oddModulus) >= 0)
				ops.subtract(tempC, oddModulus, tempC);
			int qinvd = lowBitsNegInverse(tempB, len);
			// The terms tempA·2^len·tempC and pinv·m·qinvd are added to merge the residues mod m
			// and mod 2^len.
			IntArrayMath.shiftLeft(tempA, len, tempA);
			multiply(tempA, tempC, tempA);
			tempE[lastIndex] = pinv;
			multiply(tempE, tempB, tempE);
			tempD[lastIndex] = qinvd;
			multiply(tempE, tempD, tempD);
			add(tempA, tempD, tempA);
			reduce(tempA, out);
			return;
		}

		if (IntArrayMath.equals(a, ops.zero())) {
			throw new RuntimeException("inverting ZERO.");
		}
		if (IntArrayMath.equals(a, one)) {
			ByteIntPack.copy(a, out);
			return;
		}
		// almost-inverse: the result carries an extra factor 2^s
		ByteIntPack.copy(a, tempA);
		ByteIntPack.copy(modulus, tempB);
		ByteIntPack.copy(ops.one(), tempC);
		ByteIntPack.copy(ops.zero(), tempD);
		int s = 0;
		int carry = 0;
		// Each step halves whichever of tempB or tempA is even, or their halved odd difference,
		// and doubles tempC or tempD to match. s counts the steps until tempB is zero, and carry
		// keeps the bit shifted out of tempC.
		while (!IntArrayMath.equals(tempB, ops.zero())) {
			if ((tempB[lastIndex] & 1) == 0) {
				IntArrayMath.shiftRight(tempB, 0, 1, tempB);
				carry = IntArrayMath.shiftLeft(tempC, 1, tempC);
			} else if ((tempA[lastIndex] & 1) == 0) {
				IntArrayMath.shiftRight(tempA, 0, 1, tempA);
				IntArrayMath.shiftLeft(tempD, 1, tempD);
			} else if (IntArrayMath.compare(tempB, tempA) >= 0) {
				ops.subtract(tempB, tempA, tempB);
				IntArrayMath.shiftRight(tempB, 0, 1, tempB);
				ops.add(tempD, tempC, tempD);
				carry = IntArrayMath.shiftLeft(tempC, 1, tempC);
			} else {
				ops.subtract(tempA, tempB, tempA);
				IntArrayMath.shiftRight(tempA, 0, 1, tempA);
				ops.add(tempD, tempC, tempC);
				IntArrayMath.shiftLeft(tempD, 1, tempD);
			}
			s++;
		}
		// One subtraction brings tempC below the modulus, with a shifted-out carry counting as
		// above it.
		if (carry > 0 || IntArrayMath.compare(tempC, modulus) >= 0) {
			ops.subtract(tempC, modulus, tempC);
		}
		// bitLen is the width of R, 32 bits per significant word.
		int bitLen = ByteIntPack.significantWords(modulus) << 5;
		// A Montgomery product with montOne (R²) adds a factor R. When s > bitLen, the single bit
		// 2^(2·bitLen − s) set in out and multiplied in turns the factor 2^s into R² before the
		// division by R.
		if (mode == MODE_MONTGOMERY) {
			multiply(tempC, montOne, tempC);
			if (s > bitLen) {
				s = (bitLen << 1) - s;
				ByteIntPack.copy(ops.zero(), out);
				out[lastIndex - (s >>> 5)] = (1 << s);
				multiply(tempC, out, out);
			} else {
				ByteIntPack.copy(tempC, out);
			}
		} else {
			// Plain modes halve tempC modulo the modulus (adding the modulus first when odd) until
			// the factor is 2^bitLen = R, then multiply by montOne = R⁻¹.
			while (s > bitLen) {
				carry = 0;
				if ((tempC[lastIndex] & 1) != 0) {
					carry = ops.add(tempC, modulus, tempC);
				}
				IntArrayMath.shiftRight(tempC, carry, 1, tempC);
				s--;
			}
			multiply(tempC, montOne, out);
		}
	}

	private final int[] tempA;
	private final int[] tempB;
	private final int[] tempC;
	private final int[] tempD;
	private final int[] tempE;
	private final int[] tempF;
	private final int[] tempG;
	private final int[] tempH;
	private final int[] tempI;
	private final int[] tempJ;

	/**
	 * Square root modulo the modulus, chosen by residue class. p ≡ 3 (mod 4) uses a^((p+1)/4), p ≡
	 * 5 (mod 8) uses Atkin's formula, and other moduli use a Lucas-sequence search with random
	 * parameters. Each candidate is checked by squaring. Montgomery mode is refused, so one here
	 * is plain 1.
	 */
	public final boolean sqrt(int[] a, int[] out) {
		if (mode == MODE_MONTGOMERY)
			throw new RuntimeException("unsupported operation");
		if (IntArrayMath.equals(a, zero) || IntArrayMath.equals(a, one)) {
			ByteIntPack.copy(a, out);
			return true;
		}

		if ((modulus[lastIndex] & 0x03) == 3) {
			int[] e = this.tempF;
			// (p >> 2) + 1 equals (p+1)/4 because p ends in binary 11; for example, p = 7 gives e
			// = 2.
			IntArrayMath.shiftRight(modulus, 0, 2, e);
			ops.add(e, one, e);
			multiplySimultaneous(a, e, this.tempG);
			square(tempG, tempH);
			if (IntArrayMath.equals(tempH, a)) {
				ByteIntPack.copy(tempG, out);
				return true;
			}
			return false;
		}

		if ((modulus[lastIndex] & 0x07) == 5) {
			int[] r2 = this.tempF;
			int[] r3 = this.tempG;
			int[] e = this.tempH;
			int[] r4 = this.tempI;
			// r3 = (2a)^((p−5)/8), since p >> 3 = (p−5)/8. r4 = 2a·r3² plays the role of i, and
			// the candidate is a·r3·(i − 1).
			add(a, a, r2);
			IntArrayMath.shiftRight(modulus, 0, 3, e);
			multiplySimultaneous(r2, e, r3);
			square(r3, r4);
			multiply(r4, r2, r4);
			subtract(r4, one, r4);
			multiply(r4, r3, r4);
			multiply(a, r4, r2);
			square(r2, e);
			if (IntArrayMath.equals(e, a)) {
				ByteIntPack.copy(r2, out);
				return true;
			}
			return false;
		}

		int[] k = this.tempF;
		int[] value = tempG;
		int[] modPlus1Over2 = this.tempH;
		int[] x = this.tempI;
		int[] tmp = this.tempJ;
		// modPlus1Over2 = (p+1)/2, with the add's carry shifted back in as the top bit.
		IntArrayMath.shiftRight(modPlus1Over2, ops.add(modulus, one, modPlus1Over2), 1, modPlus1Over2);

		ByteIntPack.copy(a, value);
		Random rnd = new Random();
		int[] modMinusOne;
		do {
			// Each try draws k with ops.randomize, runs the ladder for the V term at (p+1)/2 in x
			// and the matching power of a in tmp, then halves x modulo p (adding p when odd).
			// Example: p = 7, x = 3 gives 3 + 7 = 10, halved to 5, and 2·5 ≡ 3.
			ops.randomize(rnd, modulus, k);
			montgomeryLadder(k, value, modPlus1Over2, x, tmp);

			int k0 = 0;
			if (IntArrayMath.testBit(x, 0) == 1) {
				k0 = ops.add(x, modulus, x);
			}
			IntArrayMath.shiftRight(x, k0, 1, x);

			square(x, k);
			if (IntArrayMath.equals(k, a)) {
				ByteIntPack.copy(x, out);
				return true;
			}
			// modMinusOne reuses tempI, which held x, after x was checked. Retrying continues only
			// while tmp ≤ 1 or tmp ≥ p − 1; any other tmp ends with false.
			modMinusOne = tempI;
			ops.subtract(modulus, one, modMinusOne);
		} while (IntArrayMath.compare(tmp, one) <= 0 || IntArrayMath.compare(tmp, modMinusOne) >= 0);
		return false;
	}

	private final int[] ladderR0;
	private final int[] ladderR1;
	private final int[] ladderX;
	private final int[] ladderZ;
	private final int[] ladderTmp;

	/**
	 * Walks the bits of modPlus1Over2 from the top. ladderR0 and ladderR1 hold consecutive powers
	 * of a, while ladderX and ladderZ hold consecutive V terms for parameter k, starting from
	 * rSquared and k. Each bit advances the pair with V products and squares minus multiples of
	 * those powers, and the bit value picks which side doubles.
	 */
	private void montgomeryLadder(int[] k, int[] a, int[] modPlus1Over2, int[] x, int[] tmp) {
		ByteIntPack.copy(one, ladderR0);
		ByteIntPack.copy(ladderR0, ladderR1);
		ByteIntPack.copy(rSquared, ladderX);
		ByteIntPack.copy(k, ladderZ);
		for (int i = IntArrayMath.bitLength(modPlus1Over2) - 1; i >= 0; i--) {
			multiply(ladderR0, ladderR1, ladderR0);
			if (IntArrayMath.testBit(modPlus1Over2, i) == 1) {
				multiply(ladderR0, a, ladderR1);
				multiply(ladderX, ladderZ, ladderX);
				multiply(ladderR0, k, ladderTmp);
				subtract(ladderX, ladderTmp, ladderX);
				square(ladderZ, ladderZ);
				add(ladderR1, ladderR1, ladderTmp);
				subtract(ladderZ, ladderTmp, ladderZ);
			} else {
				ByteIntPack.copy(ladderR0, ladderR1);
				multiply(ladderX, ladderZ, ladderZ);
				multiply(ladderR0, k, ladderTmp);
				subtract(ladderZ, ladderTmp, ladderZ);
				square(ladderX, ladderX);
				add(ladderR0, ladderR0, ladderTmp);
				subtract(ladderX, ladderTmp, ladderX);
			}
		}
		ByteIntPack.copy(ladderX, x);
		ByteIntPack.copy(ladderR0, tmp);
	}

	/**
	 * Binary extended Euclid that keeps invA ≡ a·invX and invB ≡ a·invY modulo the modulus. invX
	 * or invY is halved alongside invA or invB, adding the modulus first when odd, which needs an
	 * odd modulus. The loop stops when either side reaches 1 and returns its coefficient; it works
	 * on plain values.
	 */
	private void invertBinary(int[] a, int[] out) {
		if (IntArrayMath.equals(a, ops.one())) {
			ByteIntPack.copy(a, out);
			return;
		}
		ByteIntPack.copy(a, invA);
		ByteIntPack.copy(modulus, invB);
		ByteIntPack.copy(ops.one(), invX);
		ByteIntPack.copy(ops.zero(), invY);
		while (!IntArrayMath.equals(invA, ops.one()) && !IntArrayMath.equals(invB, ops.one())) {
			while ((invA[lastIndex] & 1) == 0) {
				IntArrayMath.shiftRight(invA, 0, 1, invA);
				int t = 0;
				if ((invX[lastIndex] & 1) != 0) {
					t = ops.add(invX, modulus, invX);
				}
				IntArrayMath.shiftRight(invX, t, 1, invX);
			}
			while ((invB[lastIndex] & 1) == 0) {
				IntArrayMath.shiftRight(invB, 0, 1, invB);
				int t = 0;
				if ((invY[lastIndex] & 1) != 0) {
					t = ops.add(invY, modulus, invY);
				}
				IntArrayMath.shiftRight(invY, t, 1, invY);
			}
			if (IntArrayMath.compare(invA, invB) >= 0) {
				ops.subtract(invA, invB, invA);
				subtract(invX, invY, invX);
			} else {
				ops.subtract(invB, invA, invB);
				subtract(invY, invX, invY);
			}
		}
		if (IntArrayMath.equals(invA, ops.one())) {
			ByteIntPack.copy(invX, out);
		} else {
			ByteIntPack.copy(invY, out);
		}
	}

	// -n^-1 mod 2^32 of the lowest word, by Newton iteration
	private static int negInverseWord(int[] n) {
		int low = n[n.length - 1];
		// An odd low satisfies low·low ≡ 1 (mod 8), so it is right to 3 bits. This step gives 6
		// bits, and the next three give 12, 24 and 48, covering 32.
		int x = low * (2 - low * low);
		x = x * (2 - low * x);
		x = x * (2 - low * x);
		x = x * (2 - low * x);
		return -x;
	}

	/**
	 * Returns 2^(k·ceil(bitLength/k)) mod modulus: a double-length 1 is shifted left by k·blocks
	 * bits and reduced in a delegate-mode field, whose reduce is a plain multiplyMod. Example: a
	 * 255-bit modulus with k = 32 gives 8 blocks and 2^256 mod modulus.
	 */
	static int[] inverseMod2k(int[] modulus, int k) {
		MontgomeryField mgf = new MontgomeryField(modulus, 0);
		int[] t = new int[modulus.length << 1];
		int[] x = new int[modulus.length << 1];
		x[x.length - 1] = 1;
		int bitLength = IntArrayMath.bitLength(modulus);
		int blocks = bitLength % k == 0 ? bitLength / k : bitLength / k + 1;
		IntArrayMath.shiftLeft(x, k * blocks, t);
		int[] r = new int[modulus.length];
		mgf.reduce(t, r);
		return r;
	}

	/**
	 * Positive inverse of the lowest word mod 2^32, cut to the low bits. 32 is handled apart
	 * because 1 << 32 is 1 in Java, which would make the mask zero.
	 */
	private static int lowBitsNegInverse(int[] modulus, int bits) {
		int inv = -negInverseWord(modulus);
		if (bits == 32) {
			return inv;
		}
		return inv & ((1 << bits) - 1);
	}
}
