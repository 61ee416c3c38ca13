package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DecodingException;
import com.melrinia.util.DerBoolean;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;

/**
 * This class represents extension that is used for certificate of
 * certification authority marking
 *
 */
public class BasicConstraints extends AbstractExtension
{
    /**
     * Constructor of class
     * 
     * @param ext
     * Extension object from which {@link BasicConstraints} can be taken
     */
    public BasicConstraints(final Extension ext) throws SignerException
    {
        super(ext, BasicConstraints.class, OID);

        try
        {
            final ASN1Sequence seq = ASN1Sequence.decode(template, ext.getExtnValueBytes());

            this.ca = ((DerBoolean)seq.getValue(0)).isTrue();

            // An absent path length (no limit) is stored as -1, so after decoding it can be told
            // apart from an explicit zero.
            if(seq.getValue(1) == null)
                this.pathLenConstraint = -1;
            else
                this.pathLenConstraint = ((AsnInteger)seq.getValue(1)).intValue();
        }
        catch(DecodingException ex)
        {
            // Only decoding failures are wrapped; they reach callers as SignerException with the
            // cause kept.
            throw new SignerException("Basic constraints generating error", ex);
        }
    }

    /**
     * Constructor of class
     * 
     * @param ca
     * If true - it is certification authority certificate
     * 
     * @param pathLenConstraint
     * Maximum length of certification path
     */
    public BasicConstraints(final boolean ca, final int pathLenConstraint)
    {
        super(BasicConstraints.class);

        // The values are logged before they are checked, so a rejected negative length still
        // appears in the log.
        debug("ca = " + ca + ", pathLenConstraint = " + pathLenConstraint);

        this.ca = ca;

        // Zero is accepted; only negative lengths are rejected.
        if(pathLenConstraint >= 0)
            this.pathLenConstraint = pathLenConstraint;
        else
            throw new IllegalArgumentException("Path lenght must be not negative");
    }

    /**
     * Sets flag of certification authority
     * 
     * @param ca
     * If true - it is certification authority certificate
     */
    public void setCa(final boolean ca)
    {
        // ca takes part in hashCode and equals, so change it only while the object is not a key in
        // a hashed collection.
        this.ca = ca;
    }

    /**
     * Checks flag of certification authority
     * 
     * @return
     * True if it is certification authority certificate
     */
    public boolean isCa()
    {
        return ca;
    }

    /**
     * Gets maximum length of certification path
     * 
     * @return
     * Numeric value of path length constraint
     */
    public int getPathLenConstraint()
    {
        return pathLenConstraint;
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        final ASN1Sequence seq = new ASN1Sequence();

        // A non-CA object encodes as an empty SEQUENCE. cA FALSE is the DER default and is
        // omitted, and the path length is dropped, so it decodes back without a length.
        if(this.ca)
        {
            seq.addValue(new DerBoolean(this.ca));
            // For a CA the path length is written when present, including 0.
            if(this.pathLenConstraint >= 0)
                seq.addValue(new AsnInteger(this.pathLenConstraint));
        }

        return createExtension(OID, critical, seq.encode());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (this.ca ? 1231 : 1237);
        result = prime * result + this.pathLenConstraint;
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        final BasicConstraints other = (BasicConstraints)obj;
        if(this.ca != other.ca)
            return false;
        if(this.pathLenConstraint != other.pathLenConstraint)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("BasicConstraints [cA=").append(this.ca).append(", pathLenConstraint=");
        builder.append(this.pathLenConstraint).append("]");
        return builder.toString();
    }

    private boolean ca;
    private final int pathLenConstraint;

    /**
     * Object ID of {@link BasicConstraints} extension
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.19");

    /**
     * Type map template for {@link BasicConstraints} structure
     */
    private static final TagTypeMap template;
    static
    {
        final TagTypeMap builder = ASN1Sequence.newBuilder();
        // cA carries a default of false, matching its omission from the encoding when false.
        builder.add(DerBoolean.DECODER, new DerBoolean(false));
        // The path length may be missing; the decoding constructor checks index 1 for null.
        builder.addOptional(AsnInteger.DECODER);

        template = builder;
    }
}
