/*
 * Represents the certificate version integer, with constants for v1, v2 and v3. It tells which
 * version a value is by comparing its int value with each constant's.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.AsnInteger;

/**
 * Grammar:
 * <pre>
 * Version ::= INTEGER {  v1(0), v2(1), v3(2) }
 * </pre>
 */
public class Version2 extends AsnInteger {

    /**
     * The values 0, 1 and 2 follow the grammar, so new Version2(2).isV3() is true.
     */
    public static final Version2 V1 = new Version2(0);
    public static final Version2 V2 = new Version2(1);
    public static final Version2 V3 = new Version2(2);

    public Version2(long v) {
        super(v);
    }

    public Version2(AsnInteger v) {
        super(v);
    }

    public int asInt() {
        return intValue();
    }

    public boolean isV1() {
        return intValue() == V1.intValue();
    }

    public boolean isV2() {
        return intValue() == V2.intValue();
    }

    public boolean isV3() {
        return intValue() == V3.intValue();
    }

}
