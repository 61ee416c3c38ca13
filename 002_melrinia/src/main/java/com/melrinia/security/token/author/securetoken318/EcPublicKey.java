package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.TaggedEncodable.EncodableVector;

/**
 * Public key on a binary curve over GF(2^m), checked to be on the curve when it is built. Point
 * compression is computed lazily and cached.
 */
public final class EcPublicKey {
	/**
	 * The public key, represented as a point on the elliptic curve.
	 */
	private EcPoint point;

	/**
	 * The elliptic curve being used.
	 */
	private CurveParameters curve;

	/**
	 * The encoded x coordinate, padded to the field byte length.
	 */
	private byte[] encodedX = null;

	/**
	 * The compressed encoding of the point, computed lazily.
	 */
	private byte[] encoded = null;

	/**
	 * Create an elliptic curve public key for the given {@code x} and
	 * {@code y} coordinates on the given curve over GF(2^m).
	 * 
	 * @param curve
	 *            The elliptic curve on which the coordinates are defined.
	 * @param x
	 *            The {@code x} coordinate of the public key.
	 * @param y
	 *            The {@code y} coordinate of the public key.
	 * @throws IllegalArgumentException
	 *             if a coordinate is not a field element or the point is not
	 *             on the curve.
	 */
	public EcPublicKey(CurveParameters curve, byte[] x,
			byte[] y) {
		BinaryCurve ecx = new BinaryCurve(curve);
		final int coordinateLength = ecx.getWordCount();

		// make sure the coordinates are elements of GF(2^m)
		final long[] elementX = LongArrays.fromBytes(x, coordinateLength);
		// A coordinate is rejected if its polynomial degree exceeds the field degree m, or if it
		// has more significant bytes than the word buffer can hold.
		if (LongArrays.degree(elementX) > curve
				.getReductionPolynomial()[0]
				|| (EncodableVector.getSignificantLength(x) > (coordinateLength << 3))) {
			throw new IllegalArgumentException(
					"public key X-coordinate is not an element of GF(2^m)");
		}
		final long[] elementY = LongArrays.fromBytes(y, coordinateLength);
		if (LongArrays.degree(elementY) > curve
				.getReductionPolynomial()[0]
				|| (EncodableVector.getSignificantLength(y) > (coordinateLength << 3))) {
			throw new IllegalArgumentException(
					"public key Y-coordinate is not an element of GF(2^m)");
		}

		this.point = new EcPoint(elementX, elementY);

		// The point is stored in the curve's external basis. Coordinates are converted in place to
		// the internal basis before the curve check and later arithmetic.
		if (curve.hasBasisConversion()) {
			curve.convertToInternal(ecx.getField(), this.point
					.getX());
			curve.convertToInternal(ecx.getField(), this.point
					.getY());
		}

		// Rejection happens before curve is assigned, so a failed key never keeps a curve
		// reference.
		if (!ecx.isOnCurve(this.point)) {
			throw new IllegalArgumentException(
					"public key is not a point on the elliptic curve");
		}
		this.curve = curve;

		// pad the coordinates to the field byte length
		final int byteLength = ((curve
				.getReductionPolynomial()[0] + 7) >>> 3);
		// encodedX is filled from the caller's padded x, so encodeX's lazy branch runs only if
		// this field is later cleared. The padded y is discarded.
		this.encodedX = EncodableVector.padBytes(x, byteLength);
		EncodableVector.padBytes(y, byteLength);

	}

	/**
	 * Returns a copy of the encoded x coordinate, computing it if needed.
	 */
	private synchronized byte[] encodeX() {
		if (this.encodedX == null) {
			// Byte length is ceil(m/8). For m = 163 that is (163+7)>>>3 = 21.
			final int byteLength = ((this.curve
					.getReductionPolynomial()[0] + 7) >>> 3);
			if (this.curve.hasBasisConversion()) {
				final BinaryField ecx = new BinaryField(
						this.curve);
				final long[] xCoord = new long[ecx.getWordCount()];
				LongArrays.copy(this.point.getX(),
						xCoord);
				this.curve.convertToExternal(ecx, xCoord);
				this.encodedX = LongArrays.toBytes(xCoord,
						byteLength);

			} else {
				this.encodedX = LongArrays.toBytes(this.point
						.getX(), byteLength);
			}
		}
		return EncodableVector.copyBytes(this.encodedX);
	}

	/**
	 * Returns the compressed encoding of the public key: the x coordinate
	 * with the lowest bit of the last byte carrying the y selector.
	 */
	public final synchronized byte[] getEncoded() {
		if (this.encoded == null) {
			final BinaryField ecx = new BinaryField(this.curve);
			final int significantBits = ecx.getBitLength();
			final int byteLength = ((this.curve
					.getReductionPolynomial()[0] + 7) >>> 3);
			// With x = 0 the trace test below has no meaning, so the encoding is all zero bytes.
			if (LongArrays
					.isZero(this.point.getX(), significantBits)) {
				// x = 0 encodes as all zero bytes
				this.encoded = new byte[byteLength];
				return EncodableVector.copyBytes(this.encoded);
			}
			// lambda = x^2 * y
			final long[] lambda = new long[ecx.getWordCount()];
			ecx.square(this.point
					.getX(), lambda);
			ecx.multiply(lambda, this.point.getY(), lambda);

			if (this.curve.hasBasisConversion()) {
				// encodeX returns a copy, so flipping its last bit here does not change the cached
				// x.
				this.encoded = this.encodeX();
				if ((this.encoded[this.encoded.length - 1] & 1)
						!= ecx.trace(lambda)) {
					this.encoded[this.encoded.length
							- 1] ^= 1;
				}
			} else {
				if (LongArrays
						.getBit(this.point.getX(), 0) != ecx.trace(lambda)) {
					// Adding one in GF(2^m) flips bit 0 of x. The sum is written into lambda,
					// which is no longer needed.
					BinaryField.add(this.point.getX(), ecx.getOne(), lambda);
					this.encoded = LongArrays.toBytes(lambda,
							byteLength);
				} else {
					this.encoded = LongArrays.toBytes(this.point
							.getX(), byteLength);
				}
			}
		}
		return EncodableVector.copyBytes(this.encoded);
	}

}
