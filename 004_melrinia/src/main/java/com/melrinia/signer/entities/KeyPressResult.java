/*
 * Result of Session.sendKeyPressEvent: the current character number and the requested character,
 * both plain ints.
 */
package com.melrinia.signer.entities;

@SuppressWarnings({"unused", "SameParameterValue"})
public class KeyPressResult {
    private int currentCharNum;
    private int requestedChar;

    public KeyPressResult() {
    }

    public int getCurrentCharNum() {
        return currentCharNum;
    }

    public int getRequestedChar() {
        return requestedChar;
    }
}
