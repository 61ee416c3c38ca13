/*
 * Pairs a key pair with a timestamp in milliseconds since the epoch; the package constructor
 * stamps it with the current time, and neither field changes after construction.
 */
package com.melrinia.net.gsl;

import java.security.KeyPair;
import java.util.Date;

public class TimedKeyPair
{
    private long timestamp;
    private KeyPair keyPair;
    
    private TimedKeyPair(long timestamp, KeyPair keyPair)
    {
        this.timestamp = timestamp;
        this.keyPair = keyPair;
    }
    
    TimedKeyPair(KeyPair keyPair)
    {
        this(new Date().getTime(), keyPair);
    }
    
    public long getTimestamp()
    {
        return this.timestamp;
    }
    
    public KeyPair getKeyPair()
    {
        return this.keyPair;
    }
}
