package com.melrinia.ui;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

/*
 * Stand-in for the forked PKCS#9 attribute table that TrustSign names (the fork stands in no part;
 * the JDK's sun.security.pkcs serves everything else). Only the two signed attributes of a
 * trusted-display card reader are called. Their real object identifiers stand in no file, so these
 * are placeholders under the UUID arc 2.25: they let the reader's signing path compile. No such
 * reader is present, and the JDK's attribute table refuses these identifiers if one is used.
 */
public final class AttributeType {

    public static final ObjectIdentifier ATTR_PRIMARY = oid("2.25.1");
    public static final ObjectIdentifier ATTR_SECONDARY = oid("2.25.2");

    private AttributeType() {}

    private static ObjectIdentifier oid(String text) {
        try {
            return ObjectIdentifier.of(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
