package com.melrinia.util;

/**
 * Hex digit token. The three given characters are added after the ten digits and matching ignores
 * case.
 */
public class HexCharToken extends CharToken {

    public HexCharToken(char c1, char c2, char c3) {

        super("0123456789" + c1 +c2 +c3, 16);
        
        setCaseInsensitive(true);
    }
}
