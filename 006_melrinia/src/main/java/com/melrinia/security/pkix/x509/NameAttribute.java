/*
 * Lists name attributes, each bound to a fixed dotted object identifier, and finds the constant
 * for a given identifier string.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;

public enum NameAttribute {

    O("2.5.4.10"),
    PC("2.5.4.17"),
    PDON("2.5.4.19"),
    GIVENNAME("2.5.4.42"),
    SURNAME("2.5.4.4"),
    SERIALNUMBER("2.5.4.5"),
    STR("2.5.4.9"),
    KI("2.5.4.2"),
    T("2.5.4.12"),
    E("1.2.840.113549.1.9.1"),
    DE("2.5.4.13"),
    BC("2.5.4.15"),
    C("2.5.4.6"),
    L("2.5.4.7"),
    PB("2.5.4.18"),
    CN("2.5.4.3"),
    ST("2.5.4.8"),
    OU("2.5.4.11");

    public static NameAttribute[] getValues() {
        // Returns a copy, so changing the returned array cannot affect later lookups.
        return (NameAttribute[]) NameAttribute.values().clone();
    }

    private PolicyOid objectIdentifier;

    private NameAttribute(final String oid) {
        this.objectIdentifier = new PolicyOid(oid);
    }

    public final PolicyOid getObjectIdentifier() {
        return objectIdentifier;
    }

    public static NameAttribute forOid(final String oid) {
        // A linear scan compares each constant's identifier, in string form, with the argument. An
        // unknown or null oid gives null rather than an exception.
        for (final NameAttribute attr : getValues()) {
            if (attr.getObjectIdentifier().toString().equals(oid)) {
                return attr;
            }
        }
        return null;
    }

}
