/*
 * Shared base for extensions that keep a GeneralNamesParser in names, which subclasses assign.
 * Equality, hashing and toString are based on names alone, and equals requires the exact same
 * class.
 */
package com.melrinia.security.file.iit;

public abstract class GeneralNamesExtension extends Extension {
    protected GeneralNamesParser names;

    public GeneralNamesExtension(final EncodedExtension ee, final ObjectIdentifier oid) {
        // Logs under GeneralNamesExtension.class for every subclass, not under the subclass's own
        // class.
        super(ee, GeneralNamesExtension.class, oid);
    }

    /**
     * Skips the encoded-extension and OID checks; names stays null until a subclass sets it.
     */
    public GeneralNamesExtension() {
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
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GeneralNamesExtension other = (GeneralNamesExtension) obj;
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
