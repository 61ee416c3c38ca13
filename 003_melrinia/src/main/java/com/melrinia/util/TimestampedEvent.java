package com.melrinia.util;

import java.util.EventObject;

/**
 * Extends EventObject to add a timestamp
 */
public class TimestampedEvent extends EventObject {

    protected long timestamp;

    /**
     * Package-private, so only classes in this package create these events, and the source is
     * always a PeriodicTimer.
     */
    TimestampedEvent(PeriodicTimer cconPtr, long timestamp) {
        super(cconPtr);
        this.timestamp = timestamp;
    }

    /**
     * Returns the source as a PeriodicTimer.
     * @return The source.
     */
    public PeriodicTimer getPeer() {
        // The cast holds because the only constructor stores a PeriodicTimer as the source.
        return (PeriodicTimer) source;
    }

    /**
     * Returns the timestamp as a long.
     * @return The timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
