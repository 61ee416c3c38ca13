/*
 * Wraps a public value y, checked against a domain's modulus, for SignatureVerifier to read.
 */
package com.melrinia.security.token.melrinia.integra;

public final class PublicKey {
    private final DomainParams domainParams;
    private final int[] publicValue;

    /**
     * Converts the bytes to words sized like the modulus. y is accepted only if it is at least 2,
     * its byte length fits within the modulus's word length times 4, and it is below p.
     */
    public PublicKey(DomainParams domainParams, byte[] encoded) {
        super();
        int[] modulus = domainParams.getModulus();
        int[] value = BitStringValue.ByteArrays.toWords(encoded, modulus.length);
        if(NatModular.bitLength(value) > 1 && BitStringValue.ByteArrays.byteLength(encoded) <= BitStringValue.ByteArrays.wordLength(modulus) * 4 && NatModular.compare(value, modulus) < 0) {
            this.domainParams = domainParams;
            this.publicValue = value;
        }
        else {
            throw new IllegalArgumentException("condition 1 < y < p is not met");
        }
    }

    public final DomainParams getDomainParams() {
        return this.domainParams;
    }

    final int[] getPublicValue() {
        return this.publicValue;
    }

    /**
     * Always returns null, so the verifier gets no precomputed table for y.
     */
    final synchronized int[][] getPrecomputed() {
        return null;
    }
}
