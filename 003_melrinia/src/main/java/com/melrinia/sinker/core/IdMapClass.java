/*
 * Pairs an external string id with an internal Long id; either may be null.
 */
package com.melrinia.sinker.core;

public class IdMapClass {
    public String ExternalId;
    public Long InternalId;

    public IdMapClass() {}


    public IdMapClass(String externalId, Long internalId) {
        ExternalId = externalId;
        InternalId = internalId;
    }
}
