package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.asn1.BooleanValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.x509.Extension;

/**
 * 
 * {@code BasicConstraints ::= SEQUENCE {
 *                       cA                      BOOLEAN DEFAULT FALSE,
 *                       pathLenConstraint       INTEGER (0..MAX) OPTIONAL }
 * }
 * 
 */

public class BasicConstraints extends ExtensionBase {

    /**
     * Decoding layout: a cA BOOLEAN defaulting to false, then an optional pathLenConstraint
     * INTEGER, matching the ASN.1 comment above.
     */
    private static final TagTypeMap template;

    public static final PolicyOid OID = new PolicyOid("2.5.29.19");

    static {
        template = ASN1Sequence.newBuilder();
        // The false default is supplied when cA is absent, so index 0 of a decoded encoder can be
        // read as a BooleanValue without a null check.
        template.add(BooleanValue.TEMPLATE, new BooleanValue(false));
        template.addOptional(AsnInteger.DECODER);
    }

    /** cA flag <i>(default: false)</i>. */
    private boolean ca;

    /** Path length constraint <i>(optional)</i>. */
    private final int pathLenConstraint;

    /**
     * Creates extension from passed {@link Extension}.
     * 
     * @param extension - Extension, that contains BasicConstraints
     * @throws ExtensionException - generating error
     * @throws NullPointerException if extension is {@code null}
     */
    public BasicConstraints(Extension extension) throws ExtensionException {
        super(extension, BasicConstraints.class, OID);
        try {
            ASN1Sequence encoder = ASN1Sequence.decode(template , extension.getExtnValueBytes());
            this.ca = ((BooleanValue) encoder.get(0)).getValue();
            // An absent pathLenConstraint (no limit) is stored as -1, apart from an explicit 0.
            if (encoder.get(1) == null) {
                this.pathLenConstraint = -1;
            } else {
                this.pathLenConstraint = ((AsnInteger)encoder.get(1)).intValue();
            }
        } catch (DecodingException e) {
            // ASN.1 decoding failures are wrapped so callers only deal with ExtensionException.
            throw new ExtensionException("Basic constraints generating error", e);
        }
    }

    /**
     * Creates extension with BasicConstraints.
     * 
     * @param ca - whether the certified public key may be used to verify certificate signatures 
     * @param pathLenConstraint - value of constraint
     * @exception IllegalArgumentException if pathLenConstraint < 0
     */
    public BasicConstraints(boolean ca, int pathLenConstraint) {
        super(BasicConstraints.class);
        debug("ca = " + ca + ", pathLenConstraint = " + pathLenConstraint);
        this.ca = ca;
        // Negative lengths are rejected here because the ASN.1 range is 0..MAX; the decoding
        // constructor does not apply this check.
        if (pathLenConstraint >= 0) this.pathLenConstraint = pathLenConstraint;
        else throw new IllegalArgumentException("Path lenght must be not negative");
    }

    /**
     * Sets cA.
     * 
     * @param ca whether the certified public key may be used to verify certificate signatures
     */
    public void setCa(boolean ca) {
        this.ca = ca;
    }

    /**
     * Returns whether the certified public key may be used to verify certificate signatures.
     * 
     * @return Returns the ca.
     */
    public boolean getCa() {
        return ca;
    }

    /**
     * Returns pathLenConstraint.
     * Returned -1 if pathLenConstraint was absent.
     * 
     * @return Returns the pathLenConstraint.
     */
    public int getPathLenConstraint() {
        return pathLenConstraint;
    }

    /* {@inheritDoc} */
    @Override
    public Extension getExtension(boolean critical) {
        ASN1Sequence encoder = new ASN1Sequence();
        // When cA is false the encoded value is an empty SEQUENCE: cA is left to its DEFAULT FALSE
        // and pathLenConstraint is dropped. When cA is true the length is written when present.
        if(this.ca) {
            encoder.add(new BooleanValue(this.ca));
            if(this.pathLenConstraint >= 0)
                encoder.add(new AsnInteger(this.pathLenConstraint));
        }
        return buildExtension(OID , critical , encoder.encode());
    }

    /* {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (this.ca ? 1231 : 1237);
        result = prime * result + this.pathLenConstraint;
        return result;
    }

    /* {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BasicConstraints other = (BasicConstraints) obj;
        if (this.ca != other.ca)
            return false;
        if (this.pathLenConstraint != other.pathLenConstraint)
            return false;
        return true;
    }

    /* {@inheritDoc} */
    @Override
    public String toString() {
        return "BasicConstraints [cA=" + this.ca + ", pathLenConstraint=" + this.pathLenConstraint + "]";
    }
}
