/*
 * Key strings naming authentication parameters. The interface holds only these constants, so
 * classes use them by name or inherit them by implementing it.
 */
package com.melrinia.ui;

/**
 * Коды параметров
 */
public interface AuthConstants {
    String PASSWORD_KEY = "PASS";
    String PASSWORD2_KEY = "PASS2";
    String AUTH_SIGN_KEY = "AUTH_SIGN";
    String OTP_KEY = "OTP";
    String ESID_KEY = "ESID";
    String EIP_KEY = "EIP";
    String CNAME_KEY = "CNAME";
    String OTPS_KEY = "OTPS";
    String OTPT_KEY = "OTPT";
    String TS_DATA_KEY = "TS_DATA";
    String DIGEST_KEY = "DIGEST";
}
