/*
 * Reads a basic constraints extension value into a CA flag and a path length limit. The
 * constructor checks the OID through Asn1Extension, decodes the value bytes against a template of
 * a boolean followed by an optional integer, and turns any DecodingException into a
 * WrappedException. When the integer is absent the limit is stored as 0, so a stored 0 cannot tell
 * an absent limit from an explicit zero.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;

/**
 * Basic Constraints Extension.
 *
 */
public class BasicConstraints extends Asn1Extension {

    private boolean isCa;
    private final int pathLenConstraint;

    public static final PolicyOid oid = new PolicyOid("2.5.29.19");

    private static final TagTypeMap template;

    static {
        template = ASN1Sequence.newBuilder();
        // The second argument gives the value used when the boolean is absent, false here.
        template.add(Asn1Boolean.decoder, new Asn1Boolean(false));
        template.addOptional(ASN1Integer.DECODER);
    }

    public BasicConstraints(Extension extension) throws WrappedException {
        super(extension, BasicConstraints.class, BasicConstraints.oid);
        try {
            ASN1Sequence seq = ASN1Sequence.decode(BasicConstraints.template, extension.getValueBytes());
            isCa = ((Asn1Boolean) seq.get(0)).getValue();

            // An encoding holding only the flag leaves slot 1 null; the final field is set to 0
            // and the constructor returns early, so the field is assigned exactly once on either
            // path.
            if (seq.get(1) == null) {
                pathLenConstraint = 0;// no pathLenConstraint present
                return;
            }

            pathLenConstraint = ((ASN1Integer) seq.get(1)).intValue();
        } catch (DecodingException e) {
            throw new WrappedException("Basic constraints generating error", e);
        }
    }

    /**
     * Return the pathLenConstraint value or 0.
     *
     * @return the pathLenConstraint value
     */
    public final int getPathLenConstraint() {
        return pathLenConstraint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (isCa ? 1231 : 1237);
        result = prime * result + pathLenConstraint;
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
        BasicConstraints other = (BasicConstraints) obj;
        if (isCa != other.isCa) {
            return false;
        }
        if (pathLenConstraint != other.pathLenConstraint) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "BasicConstraints [cA=" + isCa + ", pathLenConstraint=" + pathLenConstraint + "]";
    }
}
