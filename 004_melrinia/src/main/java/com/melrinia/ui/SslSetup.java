/*
 * Replaces the JVM-wide default SSL socket factory used by HttpsURLConnection. installCertificate
 * reads one X.509 certificate from a file into a fresh in-memory keystore, optionally adds the
 * platform's default trusted issuers, builds trust managers from that keystore and installs the
 * resulting factory; trustAll installs a factory built from default trust managers. Either call
 * affects every later HttpsURLConnection that does not set its own factory.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/* Utility class for installing a certificate from a file
 * as trusted for HTTPS connections.
 */
public class SslSetup {

	private SslSetup() {
	}

	static void trustAll()
			throws KeyManagementException, NoSuchAlgorithmException {
		// Use the platform's default trust managers, which validate certificate chains
		// against the default truststore
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	static void installCertificate(String certFile, boolean trustDefaultCerts)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty keystore, so without trustDefaultCerts the file's
		// certificate is the only trusted entry.
		ks.load(null, null);

		ks.setCertificateEntry("ibank", loadCertificate(new File(certFile)));
		
		if( trustDefaultCerts ) addDefaultCertificates( ks );

		HttpsURLConnection.setDefaultSSLSocketFactory( createSocketFactory(ks) );
	}
	
	private static X509Certificate loadCertificate(File certFile)
			throws IOException, CertificateException {
		// Only the first certificate in the file is read; the stream is closed even when parsing
		// fails.
		try( FileInputStream in = new FileInputStream(certFile) ) {
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				return (X509Certificate) cf.generateCertificate(in);
		}
	}
	
	private static void addDefaultCertificates(KeyStore ks)
			throws KeyStoreException, NoSuchAlgorithmException {
		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		
		tmf.init((KeyStore) null); // Use null to load default truststore
		// Retrieve trust manager(s) from factory
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				// Aliases come from subject names, so issuers sharing a name overwrite each other
				// in the keystore.
				for ( X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers())
					ks.setCertificateEntry(cert.getSubjectDN().getName(), cert);
			}
		}
	}
	
	private static SSLSocketFactory createSocketFactory(KeyStore ks)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory tmf =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust managers built from ks accept only chains anchored in its certificates.
		tmf.init(ks);

		TrustManager[] trustManagers = tmf.getTrustManagers();

		SSLContext ctx = SSLContext.getInstance("SSL");
		ctx.init(null, trustManagers, new SecureRandom());

		return ctx.getSocketFactory();
	}
}
