package com.melrinia.security.core;

/**
 * A representation of a private key value.
 */
public final class RsaPrivateKeyHolder {
    private Curve params;
    private int[] privateExponent;

    /**
     * Constructs private key from parameters and an encoded value. <p>
     *
     * The value must satisfy {@code 0 < d < q}.
     *
     * @param  params a key parameters that will be used in key arithmetic.
     * @param  exponent an encoded value of the key.
     */
    public RsaPrivateKeyHolder(Curve params, byte[] exponent) {
        int[] dVec = params.getLimbsD();
        // Decodes into as many words as the order has, so the value is compared against q at equal
        // length.
        int[] dInt = Utils.fromByteArray(exponent, dVec.length);

        // Rejects encodings longer than the curve byte length, zero, and values not below q; on
        // failure the decoded words are wiped before throwing.
        if (Utils.byteLength(exponent) <= Curve.getByteLength()
            && MultiPrecisionMath.bitLength(dInt) != 0
            && MultiPrecisionMath.compareMagnitude(dInt, dVec) < 0) {
            this.params = params;
            this.privateExponent = dInt;
        } else {
            Utils.clean(dInt);
            throw new IllegalArgumentException("condition 0 < d < q is not met");
        }
    }

    /**
     * Keeps the given array without copying or range checks, so the caller must already guarantee
     * 0 < d < q.
     */
    RsaPrivateKeyHolder(Curve params, int[] value) {
        this.params = params;
        this.privateExponent = value;
    }

    /**
     * Exports value of the private key.
     *
     * @return a value of the private key.
     */
    public final byte[] getEncoded() {
        if (this.privateExponent == null) {
            throw new IllegalStateException("key was deallocated");
        } else {
            // Encodes to the fixed curve byte length, so small values come back left-padded.
            return Utils.toByteArray(this.privateExponent, Curve.getByteLength());
        }
    }

    /**
     * Returns parameters of the key.
     *
     * @return parameters of the key.
     */
    public final Curve getParams() {
        return this.params;
    }

    /**
     * Nullifies private value and prevents further access to it.
     */
    public final void destroy() {
        // Wipes the words before dropping the reference, so copies returned by getExponent are
        // cleared too; later accessors throw.
        Utils.clean(this.privateExponent);
        this.privateExponent = null;
    }

    /**
     * Exports a word array representation of the private key value without unnecessary copying.
     *
     * @return an word array representation of the key value.
     *
     * @see  IntArrays#fromBytes(byte[], int)
     */
    final int[] getExponent() {
        // Returns the internal array itself; callers must not modify or keep it past destroy.
        if (this.privateExponent == null) {
            throw new IllegalStateException("key was deallocated");
        } else {
            return this.privateExponent;
        }
    }
}
