/*
 * Lists digest algorithms, each paired with a dotted object identifier string that getOid returns.
 */
package com.melrinia.signer.entities;

/**
 * Digest algorithms.
 */

public enum DigestAlgorithm {

    /**
     * GOST 34.11-94 algorithm
     */
    GOST_R_34_11_1994("1.2.643.2.2.9"),

    /**
     * GOST 34.11-2012-256 algorithm
     */
    GOST_R_34_11_2012_256("1.2.643.7.1.1.2.2"),

    /**
     * GOST 34.11-2012-512 algorithm
     */
    GOST_R_34_11_2012_512("1.2.643.7.1.1.2.3");


    /**
     * Assigned only by the constructor, though not declared final.
     */
    private String oid;

    DigestAlgorithm(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
