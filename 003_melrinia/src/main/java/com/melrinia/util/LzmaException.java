package com.melrinia.util;

import java.io.IOException;

/**
 * Thrown when an LZMA stream's header or data is corrupt.
 */
public class LzmaException extends IOException {

    public LzmaException() {
        super("Compressed data is corrupt");
    }

    public LzmaException(String message) {
        super(message);
    }
}
