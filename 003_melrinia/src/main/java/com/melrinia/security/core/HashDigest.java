/*
 * Common hash contract: reset, feed bytes with update, finish through doFinal or digest.
 */
package com.melrinia.security.core;

public interface HashDigest
{
    void reset();

    void update(byte[] data, int offset, int length);

    byte[] digest();

    void doFinal(byte[] out, int offset);

    int getDigestSize();

    int getByteLength();
}
