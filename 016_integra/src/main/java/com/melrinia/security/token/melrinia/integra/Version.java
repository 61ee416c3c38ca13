/*
 * Maps certificate versions to a display number and an encoded integer one lower: v1 is number 1
 * and encodes as 0, and v3 is number 3 and encodes as 2. fromInteger turns the encoded integer
 * back into a constant.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;

public enum Version {

  v1(1, 0), v2(2, 1), v3(3, 2);

  private int encodedValue;
  private int number;

  private Version(final int value, final int encodedValue) {
    this.encodedValue = encodedValue;
    this.number = value;
  }

  public final ASN1Integer getEncodedValue() {
    // Builds a new ASN1Integer on each call.
    return new ASN1Integer(this.encodedValue);
  }

  public final int getNumber() {
    return this.number;
  }

  public final static Version fromInteger(final ASN1Integer sn) throws DecodingException {
    switch (sn.intValue()) {
      case 0:
        return v1;
      case 1:
        return v2;
      case 2:
        return v3;
      default:
        throw new DecodingException("Unrecognized version number");
    }
  }
}
