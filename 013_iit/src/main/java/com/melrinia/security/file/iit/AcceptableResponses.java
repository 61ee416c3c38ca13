/*
 * Parses the OCSP acceptable-responses extension. The Extension constructor logs the extension and
 * checks its OID, then the value is decoded as a sequence of object identifiers and held in
 * children. Equality, hashing and toString all use only that decoded list.
 */
package com.melrinia.security.file.iit;

public class AcceptableResponses extends Extension {
    /**
     * <pre>
     * AcceptableResponses ::= SEQUENCE OF OBJECT IDENTIFIER
     * </pre>
     */
    public final static ObjectIdentifier OID = new ObjectIdentifier("1.3.6.1.5.5.7.48.1.4");

    /**
     * Shared reader for SEQUENCE OF OBJECT IDENTIFIER; every instance decodes through it.
     */
    private final static TypeReader PARSER = Asn1Stream.sequenceOf(ObjectIdentifier.decoder);

    private final Asn1Stream children;

    public AcceptableResponses(final EncodedExtension ee) throws DecodingException {
        super(ee, AcceptableResponses.class, OID);
        children = Asn1Stream.decode(PARSER, ee.getValue());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        return result;
    }

    /**
     * getClass is compared, not instanceof, so a subclass instance holding the same list is still
     * unequal.
     */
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
        final AcceptableResponses other = (AcceptableResponses) obj;
        if (children == null) {
            if (other.children != null) {
                return false;
            }
        } else if (!children.equals(other.children)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AcceptableResponses [types=" + children + "]";
    }
}
