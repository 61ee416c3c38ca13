package com.melrinia.util;

import java.io.IOException;

/**
 * Thrown when XZ data, its headers or its filter settings are malformed or not supported.
 */
public class DataFormatException extends IOException {

    public DataFormatException() {
        super();
    }

    public DataFormatException(String message) {
        super(message);
    }
}
