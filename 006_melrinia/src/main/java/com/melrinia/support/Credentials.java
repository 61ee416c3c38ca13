/*
 * Immutable-looking holder pairing a user name with a password array copied when the object is
 * built.
 */
package com.melrinia.support;

/**
 * Holds username and password
 */
public final class Credentials {
    private String username;
    private char[] password;

    public Credentials(String username, char[] password) {
        this.username = username;
        // The clone means later changes to the caller's array do not reach this object.
        this.password = password.clone();
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        // Returns the stored array itself, so a caller that changes or clears it changes this
        // object's password.
        return password;
    }
}
