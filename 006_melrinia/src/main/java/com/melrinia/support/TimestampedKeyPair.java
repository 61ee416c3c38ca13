/*
 * Pairs a KeyPair with the moment it was wrapped, in milliseconds since the epoch; there are no
 * setters.
 */
package com.melrinia.support;

import java.security.KeyPair;
import java.util.Date;

public final class TimestampedKeyPair {
    private long timestamp;
    private KeyPair keyPair;

    private TimestampedKeyPair(long timestamp, KeyPair keyPair) {
        this.timestamp = timestamp;
        this.keyPair = keyPair;
    }

    /**
     * Stamps the pair with the current time.
     */
    TimestampedKeyPair(KeyPair keyPair) {
        this(new Date().getTime(), keyPair);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
