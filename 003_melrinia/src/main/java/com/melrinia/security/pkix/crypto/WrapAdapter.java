/*
 * Contract for an adapter that wraps data for a given certificate, exposing its own public key as
 * a bit string and its signature algorithm identifier.
 */
package com.melrinia.security.pkix.crypto;

import com.melrinia.util.BitString;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

public abstract interface WrapAdapter {
    public abstract BitString getPublicKey();

    public abstract byte[] wrap(Certificate paramCertificate) throws CryptoException;

    public abstract AlgorithmIdentifier getSignatureAlgorithm();
}
