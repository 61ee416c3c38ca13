/*
 * Lists signature algorithms, each with a dotted object identifier string that getOid exposes.
 */
package com.melrinia.signer.entities;

public enum SignAlgorithm {

    /**
     * GOST 34.10-2001 algorithm
     */
    GOST_R_34_10_2001("1.2.643.2.2.19"),

    /**
     * GOST 34.10-11-2012-256 algorithm
     */
    GOST_R_34_10_11_2012_256("1.2.643.7.1.1.3.2"),

    /**
     * GOST 34.10-11-2012-512 algorithm
     */
    GOST_R_34_10_11_2012_512("1.2.643.7.1.1.3.3");


    /**
     * Assigned only by the constructor, though not declared final.
     */
    private String oid;

    SignAlgorithm(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
