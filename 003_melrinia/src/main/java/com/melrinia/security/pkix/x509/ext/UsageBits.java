package com.melrinia.security.pkix.x509.ext;

/**
 * The bits of the KeyUsage extension (RFC 5280, 4.2.1.3), by their index in the BIT STRING.
 */
public enum UsageBits {
    DIGITAL_SIGNATURE(0),
    NON_REPUDIATION(1),
    KEY_ENCIPHERMENT(2),
    DATA_ENCIPHERMENT(3),
    KEY_AGREEMENT(4),
    KEY_CERT_SIGN(5),
    CRL_SIGN(6),
    ENCIPHER_ONLY(7),
    DECIPHER_ONLY(8);

    private final int bitIndex;

    UsageBits(int bitIndex) {
        this.bitIndex = bitIndex;
    }

    public int getBitIndex() {
        return bitIndex;
    }
}
