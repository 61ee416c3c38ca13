/*
 * Holds one GfPrecomputedElement key, fixed at construction and returned as is by getKey.
 */
package com.melrinia.security.core;

public abstract class AbstractKey {
    private GfPrecomputedElement key;

    public AbstractKey(GfPrecomputedElement key) {
        this.key = key;
    }

    public GfPrecomputedElement getKey() {
        return key;
    }
}
