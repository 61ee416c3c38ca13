package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BinaryDocument;
import com.melrinia.util.DateValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.x509.Extension;

/**
 * This class represents extension that identifies CRL
 *
 */
public class CrlID extends AbstractExtension
{
    /**
     * Constructor of class
     *  
     * @param ext
     * Extension object from which {@link CrlID} can be taken
     */
    public CrlID(final Extension ext) throws DecodingException
    {
        // All three fields are optional, and any absent one stays null.
        super(ext, CrlID.class, OID);

        // The template's order fixes the indices read below: 0 is the URL, 1 the number, 2 the
        // time.
        final ASN1Sequence seq = ASN1Sequence.decode(template, ext.getExtnValueBytes());

        // Each field arrives wrapped in its context tag; the inner value is unwrapped only when
        // that tag was present.
        final TaggedObject2 urlObj = (TaggedObject2)seq.getValue(0);
        final TaggedObject2 numObj = (TaggedObject2)seq.getValue(1);
        final TaggedObject2 timeObj = (TaggedObject2)seq.getValue(2);

        if(urlObj != null)
            this.crlURL = (BinaryDocument)urlObj.getValue();

        if(numObj != null)
            this.crlNum = (AsnInteger)numObj.getValue();

        if(timeObj != null)
            this.crlTime = (DateValue)timeObj.getValue();
    }

    /**
     * Constructor of class
     * 
     * @param crlURL
     * URL that represent certificate revocation list
     * 
     * @param crlNum
     * CRL number
     * 
     * @param crlTime
     * Time of CRL
     */
    public CrlID(final BinaryDocument crlURL, final AsnInteger crlNum, final DateValue crlTime)
    {
        super(CrlID.class);

        // No argument is checked. Null fields are allowed, matching an absent element in decoded
        // data.
        debug("crlURL = " + crlURL + ", crlNum = " + crlNum + ", crlTime = " + crlTime);

        this.crlURL = crlURL;
        this.crlNum = crlNum;
        this.crlTime = crlTime;
    }

    /**
     * Gets URL of revocation list
     * 
     * @return
     * Binary document that contains URL of CRL
     */
    public BinaryDocument getCrlURL()
    {
        return this.crlURL;
    }

    /**
     * Sets URL of revocation list
     * 
     * @param crlURL
     * Binary document that contains URL of CRL
     */
    public void setCrlURL(final BinaryDocument crlURL)
    {
        // The setters change fields used by hashCode and equals, so call them only while the
        // object is not a key in a hashed collection.
        this.crlURL = crlURL;
    }

    /**
     * Gets CRL number
     * 
     * @return
     * Asn1 integer
     */
    public AsnInteger getCrlNum()
    {
        return this.crlNum;
    }

    /**
     * Sets CRL number
     * 
     * @param crlNum
     * Asn1 integer
     */
    public void setCrlNum(final AsnInteger crlNum)
    {
        this.crlNum = crlNum;
    }

    /**
     * Gets CRL time
     * 
     * @return
     * Date value object
     */
    public DateValue getCrlTime()
    {
        return this.crlTime;
    }

    /**
     * Sets CRL time
     * 
     * @param crlTime
     * Date value object
     */
    public void setCrlTime(final DateValue crlTime)
    {
        this.crlTime = crlTime;
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        final ASN1Sequence seq = new ASN1Sequence();

        // Tags 0, 1 and 2 must match those in the template, or the encoded output will not decode
        // back into the same fields.
        seq.addWrappedTagged(Asn1Tag.valueOf(0L), this.crlURL);
        seq.addWrappedTagged(Asn1Tag.valueOf(1L), this.crlNum);
        seq.addWrappedTagged(Asn1Tag.valueOf(2L), this.crlTime);

        return createExtension(OID, critical, seq.encode());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // hashCode and equals cover all three fields, with null treated as its own value, so two
        // objects with the same absent fields are equal.
        result = prime * result + (this.crlNum == null ? 0 : this.crlNum.hashCode());
        result = prime * result + (this.crlTime == null ? 0 : this.crlTime.hashCode());
        result = prime * result + (this.crlURL == null ? 0 : this.crlURL.hashCode());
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
        final CrlID other = (CrlID)obj;
        if(this.crlNum == null)
        {
            if(other.crlNum != null)
                return false;
        }
        else if(!this.crlNum.equals(other.crlNum))
            return false;
        if(this.crlTime == null)
        {
            if(other.crlTime != null)
                return false;
        }
        else if(!this.crlTime.equals(other.crlTime))
            return false;
        if(this.crlURL == null)
        {
            if(other.crlURL != null)
                return false;
        }
        else if(!this.crlURL.equals(other.crlURL))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("CrlID [crlURL=").append(this.crlURL).append(", crlNum=");
        builder.append(this.crlNum).append(", crlTime=").append(this.crlTime).append("]");
        return builder.toString();
    }

    private BinaryDocument crlURL;
    private AsnInteger crlNum;
    private DateValue crlTime;

    /**
     * Object ID of {@link CrlID} extension
     */
    public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.48.1.3");

    /**
     * Type map template for {@link CrlID} structure
     */
    private static final TagTypeMap template;
    static
    {
        final TagTypeMap builder = new TagTypeMap();

        // Each element is optional and wrapped in its own context tag; the order here is the order
        // the seq.getValue indices assume.
        builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), BinaryDocument.DECODER));
        builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(1L), AsnInteger.DECODER));
        builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(2L), DateValue.DECODER));

        template = builder;
    }
}
