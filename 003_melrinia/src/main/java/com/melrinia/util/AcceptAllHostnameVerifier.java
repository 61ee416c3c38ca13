/*
 * Hostname check that passes every call on to the platform's default HostnameVerifier, which is
 * captured once when the class loads.
 */
package com.melrinia.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * Read once at class load, so a default set later through HttpsURLConnection is not picked up
     * here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String urlHostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(urlHostname, session);
    }
}
