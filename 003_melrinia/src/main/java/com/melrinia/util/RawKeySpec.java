/*
 * Key spec wrapping raw key bytes whose format reports "RAW".
 */
package com.melrinia.util;

import java.security.spec.EncodedKeySpec;

public class RawKeySpec extends EncodedKeySpec {

    public RawKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    public String getFormat() {
        return "RAW";
    }

}
