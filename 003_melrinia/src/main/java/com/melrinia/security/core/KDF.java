package com.melrinia.security.core;

/**
 * Key derivation function: derives key material from the given input key.
 */
public interface KDF {
    byte[] kdf(byte[] in);
}
