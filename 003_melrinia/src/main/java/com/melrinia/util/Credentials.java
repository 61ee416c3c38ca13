/*
 * Pairs a login name with its own copy of the password characters, made when the object is built.
 */
package com.melrinia.util;

/**
 * Encapsulates user credentials (login name and password).
 */
public final class Credentials {
    private String user;
    private char[] password;

    public Credentials(String user, char[] password) {
        this.user = user;
        this.password = password.clone();
    }

    public String getUser() {
        return user;
    }

    public char[] getPassword() {
        // Returns the held array itself, so any change made through it changes this object's
        // password.
        return password;
    }
}
