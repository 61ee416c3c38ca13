package com.melrinia.util;

import java.security.spec.EncodedKeySpec;

/**
 * Key spec of a DSTU 4145-2002 public key, carrying its raw bytes (Dstu4145KeyFactory).
 */
public class Dstu4145PublicKeySpec extends EncodedKeySpec {

    public Dstu4145PublicKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    public String getFormat() {
        return "RAW";
    }

}
