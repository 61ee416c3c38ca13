package com.melrinia.security.token.melrinia.integra;

/**
 * Authority Access Information Extension (AIA).
 *
 */
public final class AuthorityInfoAccess extends AccessInfoExtension {

    public static final AlgorithmOid oid = new AlgorithmOid("1.3.6.1.5.5.7.1.1");

    public AuthorityInfoAccess(Extension extension) throws Asn1Exception {
        // Passes this extension's OID along with the raw extension to AccessInfoExtension.
        super(extension, AuthorityInfoAccess.oid);
    }
}
