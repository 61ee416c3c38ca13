/*
 * Decodes the basic-constraints extension into the cA flag and a path-length limit. After the
 * Extension constructor checks the OID, the value is decoded against a two-slot template. Any
 * DecodingException is rethrown as Asn1MessageException.
 */
package com.melrinia.security.file.iit;

public class BasicConstraints extends Extension {
    /**
     * <pre>
     *  BasicConstraints ::= SEQUENCE {
     *           cA BOOLEAN DEFAULT FALSE,
     *           pathLenConstraint INTEGER (0..MAX) OPTIONAL }
     * </pre>
     */
    public final static ObjectIdentifier OID = new ObjectIdentifier("2.5.29.19");

    private boolean cA;
    private final int pathLenConstraint;

    private static final Asn1Stream.SequenceTemplate TEMPLATE;

    static {
        TEMPLATE = Asn1Stream.newTemplate();
        // The default ASN1Boolean(false) is supplied for an absent cA; the constructor casts
        // get(0) with no null check.
        TEMPLATE.add(ASN1Boolean.DECODER, new ASN1Boolean(false));
        TEMPLATE.addOptional(KeyAlgorithm.decoder);
    }

    public BasicConstraints(final EncodedExtension ee) throws Asn1MessageException {
        super(ee, BasicConstraints.class, OID);
        try {
            final Asn1Stream asn1Codec2 = Asn1Stream.decode(TEMPLATE, ee.getValue());
            cA = ((ASN1Boolean)asn1Codec2.get(0)).getValue();
            // An absent path length is stored as 0, so through getPathLenConstraint it reads the
            // same as an encoded 0.
            if (asn1Codec2.get(1) != null) {
                pathLenConstraint = ((KeyAlgorithm)asn1Codec2.get(1)).intValue();
            } else {
                pathLenConstraint = 0;
            }
        } catch (final DecodingException ex) {
            throw new Asn1MessageException("Basic constraints generating error", ex);
        }
    }

    public final int getPathLenConstraint() {
        return pathLenConstraint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. E.g. cA true with
        // limit 0 gives 31 * (31 + 1231) + 0 = 39122.
        result = prime * result + (cA ? 1231 : 1237);
        result = prime * result + pathLenConstraint;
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
        final BasicConstraints other = (BasicConstraints)obj;
        if (cA != other.cA) {
            return false;
        }
        if (pathLenConstraint != other.pathLenConstraint) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "BasicConstraints [cA=" + cA + ", pathLenConstraint=" + pathLenConstraint + "]";
    }
}
