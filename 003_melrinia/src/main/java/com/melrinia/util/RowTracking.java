package com.melrinia.util;

/**
 * A view that can hold incoming rows back while a batch arrives and show them together after.
 */
public interface RowTracking {
    void startRowTracking();

    void stopRowTracking();
}
