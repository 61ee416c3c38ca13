package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.exception.CryptoException;

/**
 * A private key that signs, with the public side of {@link VerifyAdapter}.
 */
public interface SignatureAdapter extends VerifyAdapter {

    byte[] sign(byte[] data) throws CryptoException;
}
