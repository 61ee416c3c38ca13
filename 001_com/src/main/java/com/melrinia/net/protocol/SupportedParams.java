/*
 * Defines String constants naming auxiliary transport parameters; each value is the same
 * upper-case text as its constant's name. The interface declares no methods, so it only carries
 * these names.
 */
package com.melrinia.net.protocol;

/**
 * Interface SupportedParams include supported field constants for auxiliary transport parameters
 * 
 */
public interface SupportedParams {

    public static final String PASS = "PASS";
    public static final String PASS2 = "PASS2";
    public static final String AUTH_SIGN = "AUTH_SIGN";
    public static final String OTP = "OTP";
    public static final String ESID = "ESID";
    public static final String EIP = "EIP";
    public static final String CNAME = "CNAME";
    public static final String OTPS = "OTPS";
    public static final String OTPT = "OTPT";
    public static final String TS_DATA = "TS_DATA";
    public static final String DIGEST = "DIGEST";

}
