package com.melrinia.security.file.iit;

/**
 * A class representing a private key in ECC signature and encryption
 * operations.
 */
public final class PrivateKey {

    /**
     * The private key, an integer modulo the order of the base point.
     */
    private int[] privateScalar;

    /**
     * The curve used for ECC encryption and signing.
     */
    private BinaryCurve curve;

    /**
     * Create a {@link PrivateKey} object for the given binary elliptic curve
     * <tt>ec</tt>.
     *
     * @param ec          The elliptic curve.
     * @param privateKey  The private element <i>d</i> of the cryptosystem.
     *
     * @throws IllegalArgumentException If the private key <i>d</i> is outside
     * of the range [1, <i>order</i> -1].
     */
    public PrivateKey(final BinaryCurve ec, final byte[] privateKey) {

        final int[] order = ec.getOrderWords();
        final int[] d = Asn1Codec.bytesToInts(privateKey, order.length);

        // Rejects zero, keys of more than 4 bytes per order word, and keys not below the order, so
        // d lies in [1, n-1].
        if (IntModMath.bitLength(d) == 0
                || Asn1Codec.significantByteCount(privateKey) > 4
                        * order.length
                || IntModMath.compareTo(d, order) >= 0) {
            // The rejected scalar is wiped before the exception is thrown so it does not stay in
            // memory.
            Asn1Codec.clearInts(d);
            throw new IllegalArgumentException(
                    "condition 0 < d < n is not met");
        }
        curve = ec;
        this.privateScalar = d;
    }

    /**
     * Gets the elliptic curve where this key's private key can be used.
     *
     * @return The elliptic curve to which the private key belongs.
     */
    public final BinaryCurve getCurve() {

        return curve;
    }

    /**
     * Fetch the private key of this key (an element modulo the order of the
     * {@link BinaryCurve} used for ECC encryption).
     *
     * @return The private key, an element modulo the order of the {@link
     *         BinaryCurve} used for ECC encryption.
     */
    final int[] getScalar() {
        // A null scalar means the key was released; use after that fails instead of computing with
        // an empty key.
        if (this.privateScalar == null) {
            throw new IllegalStateException("key"
                    + " was deallocated");
        }
        return this.privateScalar;
    }
}
