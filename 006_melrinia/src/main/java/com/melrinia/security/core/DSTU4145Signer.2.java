package com.melrinia.security.core;

/**
 * Формирование и проверка цифровой подписи
 */
public final
class DSTU4145Signer
{

	private RandomSource random;

	private DSTU4145PrivateKey privateKey;
	private int[] publicKeyInts;
	private int[][] publicKeyPoints;

	private DSTU4145DomainParams params;
	private MontgomeryField fieldA;
	private MontgomeryField fieldB;

	private final int[] rInts = new int[32]; // First half of the signature (r)
	private final int[] sInts = new int[32]; // Second half of the signature (s)
	private final int[] hashInts = new int[32]; // Hash value reduced modulo the group order
	private final int[] kInts = new int[32]; // Ephemeral key k
	private final int[] tInts = new int[32]; // Scalar for the base point during verification
	private final int[] tempInts = new int[32]; // Scalar for the public key during verification
	private final int[] hashBits = new int[64]; // Unreduced value (hash or point coordinate)

	// Multiplicative inverse of the hash value (e)
	// Coordinate of the point computed during verification
	private final int[] eInts = new int[32];
	private final int[] zInts = new int[32];

	private final byte[] rBytes = new byte[32]; // First half of the signature; r
	private final byte[] sBytes = new byte[32]; // Second half of the signature; s

	public DSTU4145Signer()
	{}

	/**
	 * Инициализация подписи
	 */
	public final
	void initSign (DSTU4145PrivateKey keyParam, RandomSource random)
	{

		// Field contexts are rebuilt only when the domain parameters change, so repeated
		// initialisation with keys on the same curve reuses them.
		if (!keyParam.getParams().equals(params)) {
			this.params = keyParam.getParams();
			this.fieldA = new MontgomeryField(params.getFieldModulus());
			this.fieldB = new MontgomeryField(params.getGroupOrder());
		}

		this.random = random;
		this.privateKey = keyParam;
		// Clearing the public key makes a signer in signing mode refuse verifySignature, since
		// that method checks publicKeyInts first.
		this.publicKeyInts = null;
		this.publicKeyPoints = null;
	}

	/**
	 * Вычисление цифровой подписи
	 *
	 * @param hash Хэш значение
	 * @return Цифровая подпись
	 */
	public final
	byte[] generateSignature (byte[] hash)
	{
		if (privateKey == null) {
			if (publicKeyInts == null) throw new IllegalStateException("instance was not initialized");
			throw new IllegalStateException("instance is initialized for verification of digital signature");
		}
		// Exactly 32 bytes are accepted; the 64-int hashBits buffer holds the unreduced value
		// before reduction modulo the group order.
		if (hash.length != 32) throw new IllegalArgumentException("wrong hash length");


		/* Initialize various arrays and objects needed for the signing algorithm. */
		final int[] basePointOrderN = params.getCurveParameter();
		final IntArrayMath intArrayMath = fieldA.getArithmetic(); // Int Array Math object to assist with calculations

		// Convert the message (hash value) to a usable number.
		ByteIntPack.bytesToInts(hash, hashBits);

		// The hash is reduced modulo the group order n, so e lies in [0, n-1] before the zero
		// check below.
		fieldB.reduce(hashBits, hashInts);

		// A zero hash value is replaced with one
		if (IntArrayMath.equals(hashInts, intArrayMath.zero())) {
			ByteIntPack.copy(intArrayMath.one(), hashInts);
		}

		// Repeat with a new ephemeral key until both r and s are non-zero.
		while (true) {
			// Random ephemeral key k below the group order
			intArrayMath.randomInRange(random, fieldB.getModulus(), kInts);

			// Ephemeral point k * P
			fieldA.multiplySimultaneousTable(basePointOrderN, kInts, params.getBasePoint(), null, null, null, rInts);

			// r = coordinate of the ephemeral point modulo the group order
			ByteIntPack.copy(rInts, hashBits);
			// The x coordinate comes back in fieldA's range, so it is copied into the wide buffer
			// and divided by n to get r in [0, n-1].
			intArrayMath.divide(hashBits, fieldB.getModulus(), null, rInts);

			// A zero r would make the signature independent of the private key, so a new k is
			// drawn instead.
			if (!IntArrayMath.equals(rInts, intArrayMath.zero())) {
				// s = (r * d + k * e) mod n
				fieldB.multiplyAndReduce(rInts, privateKey.getPrivateValue(), sInts);
				// kInts is overwritten with k*e here, so k itself no longer exists after this
				// step.
				fieldB.multiplyAndReduce(kInts, hashInts, kInts);
				fieldB.add(sInts, kInts, sInts);

				// Clears the ephemeral private key k
				ByteIntPack.wipe(kInts);

				// If s is zero the loop retries with a fresh k; the instance buffers are reused,
				// so concurrent calls on one signer are not supported.
				if (!IntArrayMath.equals(sInts, intArrayMath.zero())) {
					// Concatenate r and s to form the digital signature.
					final byte[] signature = new byte[64];

					ByteIntPack.intsToBytes(rInts, rBytes);
					ByteIntPack.intsToBytes(sInts, sBytes);

					// The signature layout is r in bytes 0..31 followed by s in bytes 32..63,
					// which verifySignature splits the same way.
					System.arraycopy(rBytes, 0, signature, 0, 32);
					System.arraycopy(sBytes, 0, signature, 32, 32);

					return signature;
				}
			}
		}
	}

	/**
	 * Инициализация проверки подписи
	 */
	public final void initVerify (DSTU4145PublicKey keyParam)
	{
		if (!keyParam.getParams().equals(params)) {
			this.params = keyParam.getParams();
			this.fieldA = new MontgomeryField(params.getFieldModulus());
			this.fieldB = new MontgomeryField(params.getGroupOrder());
		}

		this.publicKeyInts = keyParam.getPublicValue();
		this.publicKeyPoints = keyParam.getPrecomputedPoints();
		// Clearing the private key switches the instance to verification mode; generateSignature
		// then throws.
		this.privateKey = null;
	}

	/**
	 * Проверка подписи (валидация)
	 */
	public final boolean verifySignature (byte[] hash, byte[] signature)
	{
		if (publicKeyInts == null) {
			if (privateKey == null) throw new IllegalStateException("instance was not initialized");
			throw new IllegalStateException("instance is initialized for generation of digital signature");
		}
		if (hash.length != 32) throw new IllegalArgumentException("wrong hash length");
		// Only the fixed 64-byte layout (32 bytes r, 32 bytes s) is accepted.
		if (signature.length != 64) throw new IllegalArgumentException("wrong sign length");


		/* Initialize various arrays and objects needed for the verification algorithm. */
		final int[] basePointOrderN = params.getCurveParameter();
		final IntArrayMath intArrayMath = fieldA.getArithmetic(); // Int Array Math object to assist with calculations

		// Obtain the digital signature of the message: (r, s)

		System.arraycopy(signature, 0, rBytes, 0, 32);
		ByteIntPack.bytesToInts(rBytes, rInts);

		System.arraycopy(signature, 32, sBytes, 0, 32);
		ByteIntPack.bytesToInts(sBytes, sInts);


		// Verify that the received r and s truly are integers in the interval [1, n-1]

		if (IntArrayMath.compare(rInts, fieldB.getModulus()) >= 0 || IntArrayMath.compare(sInts, fieldB.getModulus()) >= 0
				|| IntArrayMath.compare(rInts, intArrayMath.zero()) <= 0
				|| IntArrayMath.compare(sInts, intArrayMath.zero()) <= 0
				) {
			// Out-of-range r or s is rejected before any curve arithmetic, so zero or oversized
			// values never reach the inversion or the point multiplication.
			return false; // Reject the signature
		}

		ByteIntPack.bytesToInts(hash, hashBits);

		fieldB.reduce(hashBits, hashInts);

		// A zero hash value is replaced with one
		if (IntArrayMath.equals(hashInts, intArrayMath.zero())) {
			// This must match the substitution used when signing, or signatures over a hash that
			// reduces to zero would not verify.
			ByteIntPack.copy(intArrayMath.one(), hashInts);
		}

		// e = hashValue^-1, z1 = s * e mod n, z2 = -r * e mod n

		fieldB.invert(hashInts, eInts);

		// n - r gives -r mod n for r in [1, n-1], which the range check above guarantees.
		fieldB.subtract(fieldB.getModulus(), rInts, tempInts);
		fieldB.multiply(eInts, tempInts, tempInts);
		fieldB.multiply(eInts, sInts, tInts);

		// Compute z1 * P + z2 * Q

		fieldA.multiplySimultaneousTable(basePointOrderN, tInts, params.getBasePoint(), publicKeyInts, tempInts, publicKeyPoints, zInts);

		// reduce the coordinate modulo the group order
		ByteIntPack.copy(zInts, hashBits);
		// The computed coordinate is reduced the same way as r when signing, so the two values are
		// directly comparable.
		intArrayMath.divide(hashBits, fieldB.getModulus(), null, zInts);

		return IntArrayMath.equals(zInts, rInts); // The signature is valid if the result equals r
	}


}
