package com.melrinia.security.token.melrinia.integra;

/*
 * See CurveParameters wrapper class
 */
class CurveData {

	private int byteLength;
	///////////////////////////////////////
	// ECVP variables

	private byte mode;

	/**
	 * Field parameters; the first entry is the field size in bits.
	 */
	private int[] params;

	/** b - parameter. Equation's right side */
	private byte[] coefficientB;

	/**
	 * n - subgroup order by a generation point G.
	 * The generation point G fit every condition:
	 * G.y^2 + G.x*G.y = G.x^3 + a*x^2 + b,
	 * where G.x and G.y are the point coordinates
	 */
	private byte[] order;

	/**  Generation point's X coordinate */
	private byte[] generatorX;

	/**  Generation point's Y coordinate */
	private byte[] generatorY;
	///////////////////////////////////////

	public static byte[] reverseByteOrder(final byte[] bytes) {
		if( (bytes.length % 4) != 0)
			throw new IllegalArgumentException("illegal array size for byte order conversion");
		byte[] result = new byte[bytes.length];
		for( int offset = 0; offset < bytes.length; offset += 4) {
			result[offset + 0] = bytes[offset + 3];
			result[offset + 1] = bytes[offset + 2];
			result[offset + 2] = bytes[offset + 1];
			result[offset + 3] = bytes[offset + 0];
		}
		return result;
	}

	/**
	 * Same per-word swap done in place on countBytes bytes from startIndex, and countBytes must be
	 * a multiple of 4.
	 */
	public static void reverseByteOrderInPlace(final byte[] masByteDsp, final int startIndex, final int countBytes) {
		if( (countBytes % 4) != 0)
			throw new IllegalArgumentException("illegal array size for byte order conversion");
		for( int branchCount = startIndex; branchCount < startIndex + countBytes; branchCount += 4) {
			byte byte4 = masByteDsp[branchCount];
			byte byte2 = masByteDsp[branchCount + 1];
			masByteDsp[branchCount] = masByteDsp[branchCount + 3];
			masByteDsp[branchCount + 1] = masByteDsp[branchCount + 2];
			masByteDsp[branchCount + 2] = byte2;
			masByteDsp[branchCount + 3] = byte4;
		}
	}

	// 64 byte buffer
	public static void rotateLeft(byte[] block, final int blockOffset, final int dataOffset, final int shift) {
		// Rotates the 64 bytes at dataOffset left by shift into a buffer, then writes the whole
		// 64-byte buffer back over dataOffset.
		byte[] buffer = new byte[64];
		System.arraycopy(block, dataOffset, buffer, 64 - shift, shift);
		System.arraycopy(block, dataOffset + shift, buffer, 0, 64 - shift);
		System.arraycopy(buffer, 0, block, dataOffset, 64);
	}

	// 64 byte buffer
	public static void rotateRight(byte[] block, final int blockOffset, final int dataOffset, final int shift) {
		byte[] buffer = new byte[64];
		System.arraycopy(block, dataOffset + 64 - shift, buffer, 0, shift);
		System.arraycopy(block, dataOffset, buffer, shift, 64 - shift);
		System.arraycopy(buffer, 0, block, dataOffset, 64);
	}

	CurveData(
			final int[] params,
			final byte mode,
			final byte[] coefficientB,
			final byte[] order,
			final byte[] generatorX,
			final byte[] generatorY
			) {
		// The byte length is the field size in bits rounded up, so 163 bits gives 21 bytes, and b,
		// n and both generator coordinates must be exactly that long.
		byteLength	= (params[0] + 7) / 8;
		if (coefficientB.length != byteLength)
			throw new IllegalArgumentException("b is not justified to GF order");
		if (order.length != byteLength)
			throw new IllegalArgumentException("n is not justified to GF order");
		if (generatorX.length != byteLength)
			throw new IllegalArgumentException("Px is not justified to GF order");
		if (generatorY.length != byteLength)
			throw new IllegalArgumentException("Py is not justified to GF order");

		// Every input array is copied, so later changes by the caller do not affect this object.
		this.params	= new int[params.length];
		this.coefficientB	= new byte[byteLength];

		this.order	= new byte[byteLength];
		this.generatorX	= new byte[byteLength];
		this.generatorY	= new byte[byteLength];

		this.mode		= mode;

		System.arraycopy(params, 0, this.params, 0, params.length);
		System.arraycopy(coefficientB, 0, this.coefficientB, 0, coefficientB.length);
		System.arraycopy(order, 0, this.order, 0, order.length);
		System.arraycopy(generatorX, 0, this.generatorX, 0, generatorX.length);
		System.arraycopy(generatorY, 0, this.generatorY, 0, generatorY.length);
	}

	byte getMode() {
		return mode;
	}

	/**
	 * The getters return copies, so callers cannot modify the stored values.
	 */
	byte[] getCoefficientB() {
		return this.coefficientB.clone();
	}

	int[] getParams() {
		return this.params.clone();
	}

	byte[] getOrder() {
		return this.order.clone();
	}

	byte[] getGeneratorX() {
		return this.generatorX.clone();
	}

	byte[] getGeneratorY() {
		return this.generatorY.clone();
	}

}
