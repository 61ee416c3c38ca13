/*
 * Base for decoded extensions. The checking constructor logs the encoded extension, passes it to
 * HashUtils.validate, and throws IllegalArgumentException unless its OID equals the expected one.
 */
package com.melrinia.security.file.iit;

public abstract class Extension extends Loggable {
    public Extension(final EncodedExtension ee, final Class clazz, final ObjectIdentifier oid) {
        super(clazz);
        logInfo("EXTENSION = " + ee);
        HashUtils.validate(ee);
        final ObjectIdentifier ei = ee.getOid();
        if (!oid.equals(ei)) {
            throw new IllegalArgumentException(String.format("Illegal extension. Expected %s, found %s", oid, ei));
        }
    }

    public Extension(final Class clazz) {
        super(clazz);
    }
}
