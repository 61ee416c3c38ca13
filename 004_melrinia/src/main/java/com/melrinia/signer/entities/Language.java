package com.melrinia.signer.entities;

/**
 * Language of the library's messages; the code is the value passed to the native side.
 */
public enum Language {

    RUSSIAN(0),
    ENGLISH(1);

    private final int code;

    Language(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
