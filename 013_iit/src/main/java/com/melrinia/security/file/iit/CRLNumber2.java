/*
 * Decodes the CRL number extension. Once the Extension constructor has checked the OID,
 * KeyAlgorithm.decode reads the extension value into number. Equality and hashing depend only on
 * that decoded number, and equals requires the exact same class.
 */
package com.melrinia.security.file.iit;

public class CRLNumber2 extends Extension {
    /**
     * <pre>
     * KeyAlgorithm ::= INTEGER (0..MAX)
     * </pre>
     */
    public final static ObjectIdentifier OID = new ObjectIdentifier("2.5.29.20");

    private KeyAlgorithm number;

    public CRLNumber2(final EncodedExtension ee) {
        super(ee, CRLNumber2.class, OID);
        // Runs after super, so a wrong OID fails with IllegalArgumentException before any
        // decoding.
        this.number = KeyAlgorithm.decode(ee.getValue());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null number contributes 0 to the hash.
        result = prime * result + ((number == null) ? 0 : number.hashCode());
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
        final CRLNumber2 other = (CRLNumber2) obj;
        if (number == null) {
            if (other.number != null) {
                return false;
            }
        } else if (!number.equals(other.number)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "KeyAlgorithm [number=" + number + "]";
    }
}
