package com.melrinia.security.core;

/**
 * A message digest that writes its hash with digest(out, offset).
 */
public interface Digest2 {
    void update(byte[] input, int offset, int length);

    byte[] digest();

    void digest(byte[] out, int offset);

    void reset();

    int getDigestSize();

    int getByteLength();
}
