/*
 * Checked exception for key store failures, with an optional message and cause.
 */
package com.melrinia.security;

public class KeyStoreException extends Exception {

    public KeyStoreException() {}
    public KeyStoreException(String msg) { super(msg); }
    public KeyStoreException(String msg, Throwable e) { super(msg, e); }
    
}
