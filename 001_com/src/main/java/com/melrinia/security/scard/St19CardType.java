/*
 * Keeps the inherited card handling but names every identity ST19.
 */
package com.melrinia.security.scard;

final class St19CardType extends RutokenCardAdapter {

    St19CardType(CardSession channel) {
        super(channel);
    }

    @Override
    final String formatIdentity(byte[] identity) {
        return "ST19";
    }
}
