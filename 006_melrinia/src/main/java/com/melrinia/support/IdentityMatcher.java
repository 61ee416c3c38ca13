/*
 * Treats two model objects as matching only when they are the same instance.
 */
package com.melrinia.support;

/**
 * Match model instances by == operator
 */
class IdentityMatcher extends PropertyFilter {
    @Override
    public boolean isSame(Identifiable lhs, Identifiable rhs) {
        // Two distinct objects with equal contents do not match.
        return lhs == rhs;
    }

    @Override
    protected int getKind() {
        return 1;
    }

    @Override
    public String toString() {
        return "";
    }
}
