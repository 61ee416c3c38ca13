package com.melrinia.security.core;

/**
 * The class implements agreed secret derivation on an elliptic curve and derivation of key data from it.
 */
public final class KeyAgreement3 {
	/**
	 * Curve cofactor.
	 */
	private int[] cofactor;

	/**
	 * The local side's key.
	 */
	private DSTU4145PrivateKey localKey;

	/**
	 * Includes the domain's criteria and generation point.
	 */
	private DSTU4145ECParams curveParams;

	/**
	 * Contains a shared X coordinate secret.
	 */
	private byte[] sharedSecretX = null;

	/**
	 * Contains a shared Y coordinate secret.
	 */
	private byte[] sharedSecretY = null;

	/**
	 * S-block used by the key derivation hash function.
	 */
	private SBox digestType = SBox.sBox8;

	private static HashEngine kdf;

	private static final byte[] KDF_COUNTER = new byte[]{0, 0, 0, 1};

	/**
	 * Sets internal parameters according to a given private key.
	 *
	 * @param privateKey private key
	 * @param sbox       S-block to use in Hash function
	 */
	public final void init(DSTU4145PrivateKey privateKey, SBox sbox) {
		curveParams = privateKey.getDomainParams();
		this.cofactor = curveParams.getCofactor();
		this.localKey = privateKey;
		if (sbox != null) {
			this.digestType = sbox;
		} else {
			this.digestType = SBox.sBox8;
		}
	}

	/**
	 * Deduces the agreed secrets through scalar multiplication of the remote point on the local key based on domain parameters.
	 *
	 * @param publicKey  public remote key
	 * @param withOffset whether the cofactor multiple of the remote point is used
	 */
	private void deriveSecret(final DSTU4145PublicKey publicKey, boolean withOffset) {
		if (curveParams == null) {
			throw new IllegalStateException("instance was not initialized");
		}
		if (!curveParams.equals(publicKey.getParams())) {
			throw new IllegalArgumentException("different cryptographic parameters used for local private key and remote public key");
		}

		// Earlier secrets are dropped first, so a failure below leaves no stale result for the
		// getters or the KDF.
		sharedSecretX = null;
		sharedSecretY = null;

		// Inner scalar ops multiplier instance
		BinaryCurveMultiplier nativeField = new BinaryCurveMultiplier(curveParams);

		final AffinePoint point = publicKey.getPoint();
		AffinePoint product = new AffinePoint(nativeField.getField().getOne(), nativeField.getField().getOne());
		// The remote point is multiplied by the cofactor. An identity result rejects the key, and
		// that check runs whichever mode is used.
		nativeField.multiply(point, cofactor, product);
		if (product.equals(nativeField.getIdentityPoint())) {
			throw new IllegalArgumentException("invalid remote public key specified");
		}

		// Multiply by the local private scalar
		if (withOffset) {
			nativeField.multiply(product, localKey.getScalar(), product);
		} else {
			nativeField.multiply(point, localKey.getScalar(), product);
		}
		// getFieldPoly()[0] is used as the field degree in bits, rounded up to whole bytes. For
		// example, degree 257 gives 33 bytes.
		int byteSize = (curveParams.getFieldPoly()[0] + 7) >>> 3;
		// if ONB
		if (curveParams.isONB()) {
			final long[] primaryX = new long[nativeField.getFieldOrder()], primaryY = new long[nativeField.getFieldOrder()];
			LongArrayUtil.copy(product.getX(), primaryX);
			LongArrayUtil.copy(product.getY(), primaryY);

			// An optimal normal basis result is converted back before serializing, so both basis
			// kinds produce the same byte layout.
			curveParams.fromOptimalBasis(nativeField.getField(), primaryX);
			curveParams.fromOptimalBasis(nativeField.getField(), primaryY);
			sharedSecretX = LongArrayUtil.toBytes(primaryX, byteSize);
			sharedSecretY = LongArrayUtil.toBytes(primaryY, byteSize);
			Utils.clean(product.getX());
			Utils.clean(product.getY());
			Utils.clean(primaryX);
			Utils.clean(primaryY);
		}
		// if PB
		else {
			sharedSecretX = LongArrayUtil.toBytes(product.getX(), byteSize);
			sharedSecretY = LongArrayUtil.toBytes(product.getY(), byteSize);
			Utils.clean(product.getX());
			Utils.clean(product.getY());
		}
	}

	/**
	 * Computes a shared secret from the remote public key and the local private key.
	 *
	 * @param publicKey public remote key
	 */
	public final void agree(final DSTU4145PublicKey publicKey) {
		deriveSecret(publicKey, false);
	}

	/**
	 * Computes a shared secret from the cofactor multiple of the remote public key and the local private key.
	 *
	 * @param publicKey public remote key
	 */
	public final void agreeCofactor(final DSTU4145PublicKey publicKey) {
		deriveSecret(publicKey, true);
	}

	/**
	 * Returns a copy of the shared X coordinate secret.
	 *
	 * @return shared X coordinate secret
	 */
	public final byte[] getSharedSecretX() {
		byte[] out;
		if (sharedSecretX != null) {
			out = new byte[sharedSecretX.length];
			System.arraycopy(sharedSecretX, 0, out, 0, sharedSecretX.length);
		} else {
			throw new RuntimeException("The shared secret was not generated!");
		}
		return out;
	}

	/**
	 * Returns a copy of the shared Y coordinate secret.
	 *
	 * @return shared Y coordinate secret
	 */
	public final byte[] getSharedSecretY() {
		byte[] out;
		if (sharedSecretY != null) {
			out = new byte[sharedSecretY.length];
			System.arraycopy(sharedSecretY, 0, out, 0, sharedSecretY.length);
		} else {
			throw new RuntimeException("The shared secret was not generated!");
		}
		return out;
	}

	/**
	 * Derives key data from an agreed secret.
	 *
	 * @param sbox            internal S-block used by Hash function
	 * @param rawSecret       an agreed secret
	 * @param optionalInfo    optional 64-byte data (e.g., shared info)
	 * @param algorithmId content-encryption algorithm identifier
	 * @return derived key data
	 */
	public static ContentEncryptionInfo kdfDerive(SBox sbox, final byte[] rawSecret,
	                                              byte[] optionalInfo, final byte[] algorithmId) {
		byte[] info = null;
		int length;
		// Offset of the NULL parameters: both sequence headers followed by the algorithm identifier
		final int algorithmEnd = 2 + algorithmId.length + 2;

		// NULL parameters and the trailing tagged key length
		length = algorithmEnd + 2 + 8;

		// Initialize template for core copying of parameters
		if (null != optionalInfo) {
			// Tagged octet string header with its 64 bytes of data
			length += 68;
			info = new byte[length];
		} else {
			info = new byte[length];
		}

		int offset = 0;

		// First sequence tag
		info[offset++] = 0x30;
		// Overall first sequence length
		info[offset++] = (byte) (length - 2);

		// Second sequence tag
		info[offset++] = 0x30;
		// Algorithm sequence length
		info[offset++] = (byte) (algorithmEnd - 2);

		// Copy parameter tag and length to data
		System.arraycopy(algorithmId, 0, info, offset, algorithmId.length);
		offset += algorithmId.length;

		info[offset++] = 0x05;
		info[offset++] = 0;


		if (null != optionalInfo) {
			// Tagged data
			info[offset++] = (byte) 0xA0;
			info[offset++] = (byte) 66;
			// Octet string tag
			info[offset++] = 0x04;
			info[offset++] = 64;

			System.arraycopy(optionalInfo, 0, info, offset, 64);
			offset += 64;
		}

		info[offset++] = (byte) 0xA2;
		info[offset++] = 6;
		info[offset++] = 0x04;
		info[offset++] = 4;

		// The key length is written as 256 bits, filling the final 4 bytes of the buffer.
		Utils.intToBigEndian(256, info, offset);

		final HashEngine digest = new HashEngine(sbox);
		kdf = digest;

		// The hash engine is keyed with a 32-byte all-zero array before the secret, counter and
		// info are absorbed in that order.
		digest.init(new byte[32]);

		digest.update(rawSecret, 0, rawSecret.length);
		digest.update(KDF_COUNTER, 0, KDF_COUNTER.length);
		digest.update(info, 0, info.length);

		return new ContentEncryptionInfo(
				Utils.copy(digest.digest()));
	}

	/**
	 * Derives key data from the agreed secret.
	 * Method call is based on value of <tt>sharedSecretX</tt> variable (this method is normally called right
	 * after remote key was applied to class instance).
	 *
	 * @param optionalInfo   optional 64-byte data (e.g., shared info)
	 * @param algorithmId content-encryption algorithm identifier
	 * @return derived key data
	 */
	public final ContentEncryptionInfo kdfDerive(final byte[] optionalInfo, final byte[] algorithmId) {
		if (sharedSecretX != null) {
			return kdfDerive(digestType, sharedSecretX, optionalInfo, algorithmId);
		} else {
			throw new RuntimeException("The shared secret was not generated!");
		}
	}

	/**
	 * Derives key data from an agreed secret using the alternate data layout.
	 *
	 * @param sbox            internal S-block used by Hash function
	 * @param rawSecret       an agreed secret
	 * @param optionalInfo    optional data (e.g., shared info)
	 * @param algorithmId content-encryption algorithm identifier
	 * @return derived key data
	 */
	public static ContentEncryptionInfo kdfDeriveAlt(SBox sbox, final byte[] rawSecret,
	                                                 byte[] optionalInfo, final byte[] algorithmId) {
		int length;
		byte[] info = null;
		// Counter octet string
		final byte[] ivBuffer = new byte[]{4, 4, 0, 0, 0, 1};
		// Tagged key length (256 bits)
		final byte[] algorithmIdentifiers = new byte[]{(byte) 0xA2, 6, 4, 4, 0, 0, 1, 0};

		length = algorithmIdentifiers.length;

		// Sequence of the algorithm identifier and the counter
		final int algorithmLength = algorithmId.length + ivBuffer.length;
		final byte[] algorithmInfo = new byte[algorithmLength + 2];
		algorithmInfo[0] = 0x30;
		algorithmInfo[1] = (byte) algorithmLength;
		System.arraycopy(algorithmId, 0, algorithmInfo, 2, algorithmId.length);
		System.arraycopy(ivBuffer, 0, algorithmInfo, algorithmId.length + 2, ivBuffer.length);

		length += algorithmInfo.length;
		// Whatever is written next starts after the outer header and the algorithm sequence. With
		// optional data, the identifiers shift right past it.
		int offset = algorithmInfo.length + 2;

		byte[] rawTaggedData = null;
		// Optional data goes as a tagged octet string after the algorithm sequence
		if (null != optionalInfo) {
			rawTaggedData = new byte[optionalInfo.length + 4];
			length += rawTaggedData.length;
			rawTaggedData[0] = (byte) 0xA0;
			rawTaggedData[1] = (byte) (optionalInfo.length + 2);
			rawTaggedData[2] = 0x04;
			rawTaggedData[3] = (byte) optionalInfo.length;
			System.arraycopy(optionalInfo, 0, rawTaggedData, 4, optionalInfo.length);
			// The outer length excludes its own 2-byte header. For example, an 8-byte
			// algorithmInfo plus 8 identifier bytes with no optional data gives length 16 and an
			// 18-byte buffer.
			info = new byte[length + 2];
			System.arraycopy(rawTaggedData, 0, info, offset, rawTaggedData.length);
			offset += rawTaggedData.length;
		} else {
			info = new byte[length + 2];
		}

		// Outer sequence header
		info[0] = 0x30;
		info[1] = (byte) length;

		System.arraycopy(algorithmInfo, 0, info, 2, algorithmInfo.length);

		System.arraycopy(algorithmIdentifiers, 0, info, offset, algorithmIdentifiers.length);


		final HashEngine digest = new HashEngine(sbox);
		kdf = digest;

		digest.init(new byte[32]);

		digest.update(rawSecret, 0, rawSecret.length);
		digest.update(info, 0, info.length);

		return new ContentEncryptionInfo(
				Utils.copy(digest.digest()));
	}

	/**
	 * Derives key data from the agreed secret using the alternate data layout.
	 *
	 * @param optionalInfo    optional data (e.g., shared info)
	 * @param algorithmId content-encryption algorithm identifiers
	 * @return derived key data
	 */
	public final ContentEncryptionInfo kdfDeriveAlt(final byte[] optionalInfo, final byte[] algorithmId) {
		if (sharedSecretX != null) {
			return kdfDeriveAlt(digestType, sharedSecretX, optionalInfo, algorithmId);
		} else {
			throw new RuntimeException("The shared secret was not generated!");
		}
	}

	/**
	 * Clears remaining secrets data.
	 */
	public final void clear() {
		Utils.clean(sharedSecretX);
		Utils.clean(sharedSecretY);
		sharedSecretX = null;
		sharedSecretY = null;
	}
}
