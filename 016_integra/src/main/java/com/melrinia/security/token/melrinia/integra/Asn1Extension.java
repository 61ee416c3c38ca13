package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

/**
 * This class represents basic functionality of X509.v3 extension.
 *
 */
public abstract class Asn1Extension extends LoggingBase {

    /**
     * Checks extension's oid and init logger.
     *
     * @param extension extension to check and parse.
     * @param self class inherited from this one (to init a logger).
     * @param sameOid its oid.
     */
    public Asn1Extension(Extension extension, Class self, PolicyOid sameOid) {
        // The logger is created first so the debug call works before the null check.
        super(self);
        debug("EXTENSION = " + extension);
        Asn1Checks.requireNonNull(extension);
        PolicyOid oid = extension.getExtnId();
        // sameOid must not be null. A mismatch throws the unchecked IllegalArgumentException, not
        // DecodingException.
        if (!(sameOid.equals(oid))) {
            throw new IllegalArgumentException(String.format("Illegal extension. Expected %s, found %s", sameOid, oid));
        }
    }

    /**
     * Init logger.
     *
     * @param self class inherited from this one (to init a logger).
     */
    public Asn1Extension(Class self) {
        // No OID check on this path.
        super(self);
    }
}
