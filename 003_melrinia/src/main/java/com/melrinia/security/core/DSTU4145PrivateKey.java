package com.melrinia.security.core;

/**
 * A DSTU 4145 private key: the scalar d (0 < d < n) on one set of curve parameters, held as
 * 32-bit words, most significant first, as wide as the curve's integers (twice the field words).
 */
public final class DSTU4145PrivateKey {

    private final DSTU4145ECParams params;
    private final int[] d;

    public DSTU4145PrivateKey(DSTU4145ECParams params, int[] d) {
        this.params = params;
        this.d = d;
    }

    /**
     * The scalar from its big-endian bytes.
     */
    public DSTU4145PrivateKey(DSTU4145ECParams params, byte[] d) {
        this(params, Utils.fromByteArray(d, params.getOrder().length));
    }

    public final DSTU4145ECParams getParams() {
        return params;
    }

    public final DSTU4145ECParams getDomainParams() {
        return params;
    }

    public final int[] getScalar() {
        return d;
    }

    public final int[] getValue() {
        return d;
    }

    /**
     * The scalar as big-endian bytes of the length of the base point order n.
     */
    public final byte[] getEncoded() {
        return Utils.toByteArray(d, params.getN().length);
    }
}
