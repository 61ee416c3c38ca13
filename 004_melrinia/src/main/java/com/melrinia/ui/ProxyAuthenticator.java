package com.melrinia.ui;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's password request with the user and password of the connection settings.
 */
class ProxyAuthenticator extends Authenticator {

    private final TickerHttpClient client;

    ProxyAuthenticator(TickerHttpClient client) {
        this.client = client;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        return new PasswordAuthentication(client.config.getUser(), client.config.getPasswordChars());
    }
}
