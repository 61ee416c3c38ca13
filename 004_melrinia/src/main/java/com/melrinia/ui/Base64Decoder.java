package com.melrinia.ui;

import java.util.Base64;

/**
 * Decodes Base64 text (server messages, proxy credentials); line breaks in the text are skipped.
 */
public final class Base64Decoder {

    private Base64Decoder() {
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
