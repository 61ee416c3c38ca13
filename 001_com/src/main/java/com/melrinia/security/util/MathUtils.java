/*
 * Shared BigInteger constants plus fixed-length byte array alignment.
 */
package com.melrinia.security.util;

import java.math.BigInteger;

public class MathUtils {
  public static final BigInteger ZERO = new BigInteger("0");
  public static final BigInteger ONE = new BigInteger("1");
  public static final BigInteger TWO = new BigInteger("2");

  private MathUtils() {
  }

  public static byte[] alignArray(byte[] data, int align) {
    byte[] ext = new byte[align];
    // Short data is left-padded with zeros and long data keeps its tail: {1,2} aligned to 4 gives
    // {0,0,1,2}, and {1,2,3} aligned to 2 gives {2,3}.
    System.arraycopy(data, (align - data.length < 0)? data.length - align : 0, ext,
            (align - data.length < 0)? 0 : (align - data.length), (align - data.length < 0)? align : data.length);
    return ext;
  }
}
