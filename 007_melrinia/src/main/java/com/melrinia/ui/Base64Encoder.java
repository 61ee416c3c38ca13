package com.melrinia.ui;

import java.util.Base64;

/**
 * Base64 text of binary values (signatures, attachments, print data) in the transport and sync
 * XML; decoding goes through Base64Decoder.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64Decoder.decode(text);
    }
}
