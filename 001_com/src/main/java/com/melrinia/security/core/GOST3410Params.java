package com.melrinia.security.core;

/**
 * GOST R 34.10-94 domain parameters (p, q, a), held as 003's {@link Gost3410DomainParams}:
 * DEFAULT_1 is the test set (1.2.643.2.2.32.0), DEFAULT_3..6 CryptoPro A..D (32.2..32.5),
 * DEFAULT_7..9 CryptoPro XchA..XchC (33.1..33.3).
 */
public final class GOST3410Params {
    public static final GOST3410Params DEFAULT_1 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_1);
    public static final GOST3410Params DEFAULT_2 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_2);
    public static final GOST3410Params DEFAULT_3 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_3);
    public static final GOST3410Params DEFAULT_4 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_4);
    public static final GOST3410Params DEFAULT_5 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_5);
    public static final GOST3410Params DEFAULT_6 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_6);
    public static final GOST3410Params DEFAULT_7 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_7);
    public static final GOST3410Params DEFAULT_8 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_8);
    public static final GOST3410Params DEFAULT_9 = new GOST3410Params(Gost3410DomainParams.PARAM_SET_9);

    private final Gost3410DomainParams params;

    private GOST3410Params(Gost3410DomainParams params) {
        this.params = params;
    }

    /** The predefined set with these values, else a new set. */
    public static GOST3410Params getParams(byte[] p, byte[] q, byte[] a) {
        GOST3410Params params = new GOST3410Params(Gost3410DomainParams.create(p, q, a));
        for (GOST3410Params known : new GOST3410Params[] {DEFAULT_1, DEFAULT_2, DEFAULT_3, DEFAULT_4,
                DEFAULT_5, DEFAULT_6, DEFAULT_7, DEFAULT_8, DEFAULT_9})
            if (known.equals(params))
                return known;
        return params;
    }

    public byte[] getP() { return params.getModulus(); }
    public byte[] getQ() { return params.getOrder(); }
    public byte[] getA() { return params.getGenerator(); }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GOST3410Params && params.equals(((GOST3410Params) obj).params);
    }

    @Override
    public int hashCode() {
        return params.hashCode();
    }
}
