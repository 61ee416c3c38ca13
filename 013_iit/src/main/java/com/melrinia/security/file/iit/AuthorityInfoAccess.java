/*
 * Binds this extension's OID to InfoAccess, which receives the encoded extension together with
 * that OID.
 */
package com.melrinia.security.file.iit;

public final class AuthorityInfoAccess extends InfoAccess {
    public final static ObjectIdentifier OID = new ObjectIdentifier("1.3.6.1.5.5.7.1.1");

    public AuthorityInfoAccess(final EncodedExtension ee) {
        super(ee, OID);
    }
}
