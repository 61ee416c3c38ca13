/*
 * Fixed string keys for looking up session values; each constant's value is its name in upper
 * snake case without the Key suffix, for example authSignKey is AUTH_SIGN.
 */
package com.melrinia.ui;

// lookup keys
public interface SessionKeys {
  public static final String passKey = "PASS";
  public static final String pass2Key = "PASS2";
  public static final String authSignKey = "AUTH_SIGN";
  public static final String otpKey = "OTP";
  public static final String esidKey = "ESID";
  public static final String eipKey = "EIP";
  public static final String cnameKey = "CNAME";
  public static final String otpsKey = "OTPS";
  public static final String otptKey = "OTPT";
  public static final String tsDataKey = "TS_DATA";
  public static final String digestKey = "DIGEST";
}
