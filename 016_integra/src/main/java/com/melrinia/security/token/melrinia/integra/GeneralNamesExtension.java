/*
 * Shared base for extensions whose content is a set of general names kept in the protected names
 * field. Neither constructor parses or assigns names, so a subclass must fill it; until then
 * equals treats two instances of the same class as equal and hashCode returns 31.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

/**
 * Base for extensions holding general names.
 *
 */
public abstract class GeneralNamesExtension extends Asn1Extension {

    protected GeneralNames names;

    /**
     * Constructor for subclasses.
     * @param extension extension ASN1.
     * @param sameOid its oid.
     */
    public GeneralNamesExtension(Extension extension, PolicyOid sameOid) {
        // This form checks the OID through Asn1Extension, with the logger named for
        // GeneralNamesExtension rather than the subclass.
        super(extension, GeneralNamesExtension.class, sameOid);
    }

    /**
     * Constructor for subclasses.
     */
    public GeneralNamesExtension() {
        // This form skips the OID check and only sets up the logger.
        super(GeneralNamesExtension.class);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((names == null) ? 0 : names.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GeneralNamesExtension other = (GeneralNamesExtension) obj;
        if (names == null) {
            if (other.names != null) {
                return false;
            }
        } else if (!names.equals(other.names)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AlternativeName [names=" + names + "]";
    }
}
