package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.util.DateValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * This class represents invalidity date of CRL entry.
 *  
 */
public class InvalidityDate extends AbstractExtension
{
    /**
     * Constructor of class
     * 
     * @param time
     * Date of invalidation of entry
     */
    public InvalidityDate(final DateValue time)
    {
        super(InvalidityDate.class);

        debug("time = " + time);
        // Rejects null so toExtension can always encode time; setTime applies the same rule.
        PKIXUtils.verifyNotNull(time);

        this.time = time;
    }

    /**
     * Constructor of class
     * 
     * @param ext
     * Extension object from which can be taken invalidity date of CRL entry.
     * 
     * @throws DecodingException
     * Throws in case of error of DER coding
     */
    public InvalidityDate(final Extension ext) throws DecodingException
    {
        super(ext, InvalidityDate.class, OID);
        // The value is decoded as a bare date, and unlike the other paths it is not null-checked.
        this.time = DateValue.decode(ext.getExtnValueBytes());
    }

    /**
     * Sets time of invalidation of CRL entry
     * 
     * @param time
     * Date of invalidation of entry
     */
    public void setTime(final DateValue time)
    {
        // Logged before the null check, so a rejected null still reaches the log.
        debug("time = " + time);
        PKIXUtils.verifyNotNull(time);

        this.time = time;
    }

    /**
     * Gets time of invalidation of CRL entry
     * 
     * @return
     * Date of invalidation of entry
     */
    public DateValue getTime()
    {
        return this.time;
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        // Criticality comes from the argument, not from any extension this object was decoded
        // from.
        return createExtension(OID, critical, this.time.encode());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // time is replaceable through setTime and feeds hashCode, so replace it only while the
        // object is not a key in a hashed collection.
        result = prime * result + (this.time == null ? 0 : this.time.hashCode());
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
        final InvalidityDate other = (InvalidityDate)obj;
        if(this.time == null)
        {
            if(other.time != null)
                return false;
        }
        else if(!this.time.equals(other.time))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("InvalidityDate [time=").append(this.time).append("]");
        return builder.toString();
    }

    private DateValue time;

    /**
     * Object ID of {@link InvalidityDate} extension.
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.24");
}
