package com.melrinia.ui;

/**
 * Certificates of the keys that signed, as kept in the client database (CertificateStore).
 */
public class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * The certificate stored for the key, or null when the client database holds none.
     */
    public static String findSignature(String keyId) {
        return CertificateStore.findCertificate(keyId);
    }
}
