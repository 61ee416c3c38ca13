/*
 * Maps certificate versions between their number, 1 to 3, and the encoded index, 0 to 2.
 */
package com.melrinia.security.file.iit;

public enum Version {
	v1(1, 0), v2(2, 1), v3(3, 2);

	private int index;
	private int number;

	/**
	 * Arguments are number then index, e.g. v3(3, 2) has number 3 and encodes as 2.
	 */
	Version(final int number, final int index) {
		this.index = index;
		this.number = number;
	}

	/**
	 * Wraps the index, not the number.
	 */
	public final KeyAlgorithm toInteger() {
		return new KeyAlgorithm(index);
	}

	public final int getNumber() {
		return number;
	}

	/**
	 * Maps the encoded index back to a version. Values outside 0..2 throw DecodingException.
	 */
	public static Version fromInteger(final KeyAlgorithm number) throws DecodingException {
		switch (number.intValue()) {
		case 0:
			return v1;
		case 1:
			return v2;
		case 2:
			return v3;
		default:
			throw new DecodingException("Unrecognized version number");
		}
	}
}
