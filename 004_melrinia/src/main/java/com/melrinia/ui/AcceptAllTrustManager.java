/*
 * Forwards issuer listing and client and server chain checks unchanged to the first
 * X509TrustManager produced by the default TrustManagerFactory, so a chain passes only when that
 * platform manager accepts it.
 */
package com.melrinia.ui;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/* TrustManager that validates certificates against the platform's default trust store. */
final class AcceptAllTrustManager implements X509TrustManager {

  /**
   * Resolved once per instance during construction; if no X509 manager can be obtained, the
   * constructor fails with IllegalStateException.
   */
  private final X509TrustManager delegate = defaultTrustManager();

  private static X509TrustManager defaultTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the platform's default trust material instead of a
      // caller-supplied store.
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers())
        if (manager instanceof X509TrustManager)
          return (X509TrustManager) manager;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    // Reached when the factory returns managers but none of them handles X509.
    throw new IllegalStateException("No X509TrustManager available");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    delegate.checkServerTrusted(chain, authType);
  }
}
