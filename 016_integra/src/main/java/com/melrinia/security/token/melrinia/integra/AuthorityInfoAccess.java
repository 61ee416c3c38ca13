/*
 * Wraps the extension with OID 1.3.6.1.5.5.7.1.1 and hands it to the AccessInfoExtension
 * constructor; the class adds no fields or methods of its own.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * Authority Access Information Extension (AIA).
 *
 */
public final class AuthorityInfoAccess extends AccessInfoExtension {

    public static final PolicyOid oid = new PolicyOid("1.3.6.1.5.5.7.1.1");

    public AuthorityInfoAccess(Extension extension) throws DecodingException {
        super(extension, AuthorityInfoAccess.oid);
    }
}
