package com.melrinia.security.core;

/**
 * Implementations sign or verify either data passed in earlier or the message given as an
 * argument.
 */
public interface SignatureScheme {
    /**
     * Generate a signature for the message we've been given.
     *
     * @return byte signature encoding.
     */
    byte[] sign();

    /**
     * Generate a signature for the message passed as parameter.
     *
     * @param message the message to be signed.
     * @return byte signature encoding.
     */
    byte[] sign(byte[] message);

    /**
     * Verify the passed in signature encoding.
     *
     * @param signature the signature encoding
     * @return true if signature verifies
     */
    boolean verify(byte[] signature);

    /**
     * Verify the given message and signature.
     *
     * @param message   message to be verified
     * @param signature signature encoding
     * @return true if signature verifies
     */
    boolean verify(byte[] message, byte[] signature);
}
