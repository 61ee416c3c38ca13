package com.melrinia.util;

/**
 * Hex digit token. The three given characters are added after the ten digits; only these
 * characters are taken.
 */
public class HexCharToken extends CharToken {

    public HexCharToken(char c1, char c2, char c3) {

        super("0123456789" + c1 +c2 +c3, 16);
        
        setInverted(true);
    }
}
