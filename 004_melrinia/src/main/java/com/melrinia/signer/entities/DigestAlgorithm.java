/*
 * Hash algorithms with their dotted OIDs; getOid supplies the value that
 * MelriniaSignerSession.initDigest passes on to Session.initDigest.
 */
package com.melrinia.signer.entities;

/**
 * <p>Алгоритм хэширования данных.</p>
 */
public enum DigestAlgorithm {
    /**
     * ГОСТ Р 34.11-94
     */
    GOST_R_34_11_1994("1.2.643.2.2.9"),
    /**
     * GOST R 34.11-2012-256
     */
    GOST_R_34_11_2012_256("1.2.643.7.1.1.2.2"),
    /**
     * GOST R 34.11-2012-512
     */
    GOST_R_34_11_2012_512("1.2.643.7.1.1.2.3");

    private String oid;

    DigestAlgorithm(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Accepts a signature name, a digest name or a combined "signature/digest" name and maps it to
     * the matching hash; for example "GOST R 34.10-2012-512" gives GOST_R_34_11_2012_512 with OID
     * 1.2.643.7.1.1.2.3.
     */
    public static DigestAlgorithm getByAlgName(String algName) {
        switch (algName) {
            case "GOST R 34.10-2012-256/GOST R 34.11-2012-256":
            case "GOST R 34.10-2012-256":
            case "GOST R 34.11-2012-256":
                return GOST_R_34_11_2012_256;
            case "GOST R 34.10-2012-512/GOST R 34.11-2012-512":
            case "GOST R 34.10-2012-512":
            case "GOST R 34.11-2012-512":
                return GOST_R_34_11_2012_512;
            case "GOST R 34.10-2001/GOST R 34.11-94":
            case "GOST R 34.10-2001":
            case "GOST R 34.11-94":
            case "GOST ECR 3410":
                return GOST_R_34_11_1994;
        }
        // Any other text, including another spelling or letter case, throws
        // IllegalArgumentException; a null name throws NullPointerException at the switch.
        throw new IllegalArgumentException("Unsupported alg name: " + algName);
    }
}
