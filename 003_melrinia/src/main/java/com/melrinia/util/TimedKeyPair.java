/*
 * Pairs a KeyPair with a creation time in epoch milliseconds. Only code in the same package can
 * create one, and it is stamped with the current time.
 */
package com.melrinia.util;

import java.security.KeyPair;
import java.util.Date;

public final class TimedKeyPair {

    private long timestamp;
    private KeyPair keyPair;

    private TimedKeyPair(long timestamp, KeyPair keyPair) {
        this.timestamp = timestamp;
        this.keyPair = keyPair;
    }

    TimedKeyPair(KeyPair keyPair) {
        this(new Date().getTime(), keyPair);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
