/*
 * Lists certificate versions with both their display number and the integer stored in the
 * encoding, which is one less: v1 is 1 but encodes as 0, and v3 is 3 but encodes as 2.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.AsnInteger;
import com.melrinia.util.DecodingException;

public enum Version {
  v1(1, 0)
  , v2(2, 1)
  , v3(3, 2);

  public static Version[] copyValues() {
      return values().clone();
  }

  private int asn1Value;
  private int number;

  private Version(int number, int asn1Value) {
    this.asn1Value = asn1Value;
    this.number = number;
  }

  public final AsnInteger toAsn1Integer() {
    return new AsnInteger(asn1Value);
  }

  public final int getAsn1Value() {
    return asn1Value;
  }

  public final int getNumber() {
    return number;
  }

  /**
   * Maps the encoded integer, not the display number; any unknown value throws a
   * DecodingException.
   */
  public static Version fromAsn1Integer(AsnInteger value) throws DecodingException {
    switch (value.intValue()) {
    case 0:
      return v1;
    case 1:
      return v2;
    case 2:
      return v3;
    }
    throw new DecodingException("Unrecognized version number");
  }

  /**
   * Matches the display number, so 2 gives v2; any unknown number throws an
   * IllegalArgumentException.
   */
  public static Version fromNumber(int number) {
    Version[] values;
    for(Version v : (values=Version.copyValues())) {
      if(v.number == number) {
        return v;
      }
    }

    throw new IllegalArgumentException("Unsupported version number");
  }
}
