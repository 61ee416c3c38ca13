/*
 * An X509TrustManager that hands every check to the platform's default X509 trust manager, which
 * it creates on first use. Certificate rejections from that manager come back as
 * IllegalArgumentException, which is unchecked, so callers see a runtime exception instead of
 * CertificateException.
 */
package com.melrinia.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    private X509TrustManager platformManager;

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            platformManager().checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            platformManager().checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return platformManager().getAcceptedIssuers();
    }

    /**
     * Synchronized so that concurrent first calls build the delegate only once. Initialising the
     * factory with a null KeyStore makes it use the default trust store, and the first
     * X509TrustManager among its managers is kept.
     */
    private synchronized X509TrustManager platformManager() {
        if (platformManager == null) {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] managers = factory.getTrustManagers();
                for (int i = 0; i < managers.length; i++) {
                    if (managers[i] instanceof X509TrustManager) {
                        platformManager = (X509TrustManager) managers[i];
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            // If none is found the field stays null, so each later call runs the lookup again and
            // throws again.
            if (platformManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
        }
        return platformManager;
    }
}
