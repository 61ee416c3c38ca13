/*
 * Splits a double into a sign, a run of significant decimal digits and a base-ten exponent by
 * scanning the text of Double.toString, not by arithmetic. Each constructor allocates a 256-char
 * digit buffer once and decomposes its value (zero if none is given); decompose can be called
 * again to reuse the buffer.
 */
package com.melrinia.util;

class DoubleDecomposer
{
	char[] digits;
	
	int digitCount;
	
	int exponent;
	
	String special;
	
	int sign;

	final DoubleFormatter owner;

	DoubleDecomposer(DoubleFormatter owner, double x) {
		super();
		
		this.owner = owner;
		digits = null;
		digitCount = 0;
		exponent = 0;
		special = null;
		sign = 1;
		allocateDigits();
		decompose(x);
	}
	
	DoubleDecomposer(DoubleFormatter owner) {
		super();
		
		this.owner = owner;
		digits = null;
		digitCount = 0;
		exponent = 0;
		special = null;
		sign = 1;
		allocateDigits();
		decompose(0);
	}
	
	private void allocateDigits()
	{
		digits = new char[256];
		digitCount = 0;
	}
	
	
	/**
	 * Resets special and sign on every call. For zero it reads the sign bit, because -0.0 < 0.0 is
	 * false and would otherwise give sign 1.
	 */
	void classify(double x)
	{
		special = null;
		sign = 1;

		if (Double.isNaN(x)) {
			special = "nan";
		} else if (x == Double.POSITIVE_INFINITY) {
			special = "inf";
		} else if (x == Double.NEGATIVE_INFINITY) {
			special = "inf";
			sign = -1;
		} else if (x == 0.0) {
			// Detect negative zero from the sign bit.
			if ((Double.doubleToLongBits(x) & 0x8000000000000000L) == 0) {
				sign = 1;
			} else {
				sign = -1;
			}
		} else if (x < 0.0) {
			sign = -1;
		}
	}
	
	void decompose(double d)
	{
		digitCount = 0;
		exponent = 0;

		classify(d);
		
		if (special != null) {
			return;
		}
		
		if (d != 0) {
			if (d < 0) {
				d = -d;
			}
			
			String tmp = Double.toString(d);
			int tmpLen = tmp.length();
			int pointPos = -1;
			int i = 0;

			// Skips leading zeros, noting the decimal point if it lies among them, and stops at
			// the first significant char.
			for (; i < tmpLen; ++i) {
				char ch = tmp.charAt(i);
				if (ch == '.') {
					pointPos = i;
				} else if (ch != '0') {
					break;
				}
			}
			
			digitCount = 0;
			for (; i < tmpLen; ++i) {
				char ch = tmp.charAt(i);
				if (ch == '.') {
					pointPos = i;
				} else if (ch == 'e' || ch == 'E') {
					break;
				} else {
					digits[digitCount++] = ch;
				}
			}
			
			// i is the position of the exponent marker, or tmpLen if there is none
			if (i < tmpLen) {
				exponent = Integer.parseInt(tmp.substring(i + 1));
			} else {
				exponent = 0;
			}
			
			// Example: 0.00123 ends with i=7, digitCount=3 and pointPos=1, so exponent = 1 - (7 -
			// 3) = -3, which gives 1.23e-3.
			if (pointPos == -1) {
				exponent += digitCount - 1;
			} else {
				exponent += pointPos - (i - digitCount);
			}
		} else {
			digits[0] = '0';
			digitCount = 1;
		}
	}

}
