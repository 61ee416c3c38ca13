package com.melrinia.util;

import java.security.spec.EncodedKeySpec;

public class RawKeySpec2 extends EncodedKeySpec {

        /**
         * Creates a new specification from a raw key.
         * @param encodedKey the raw key.
         */
        public RawKeySpec2(byte[] encodedKey) {
            super(encodedKey);
        }

        /**
         * Gets the name of the encoding format "RAW".
         * @return the name of the encoding format.
         */
        @Override
        public String getFormat() {
            // "RAW" marks the bytes as a bare key value rather than an X.509 or PKCS#8 structure.
            return "RAW";
        }
    }
