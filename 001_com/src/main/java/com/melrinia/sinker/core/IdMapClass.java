/*
 * ORM pair mapping a string external id to a boxed internal id; the no-argument constructor leaves
 * both null.
 */
package com.melrinia.sinker.core;

public class IdMapClass extends JeevesOrm {
    public String ExternalId;
    public Long InternalId;

    public IdMapClass() {
    }

    public IdMapClass(String strExternalId, Long lngInternalId) {
        this.ExternalId = strExternalId;
        this.InternalId = lngInternalId;
    }
}
