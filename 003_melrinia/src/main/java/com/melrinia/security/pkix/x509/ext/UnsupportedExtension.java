package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;

/**
 * This class represents non supported extension of certificate or certificate revocation list
 */
public class UnsupportedExtension extends AbstractExtension
{
    /**
     * Constructor of class
     * 
     * @param ext
     * Non supported certificate extension
     */
    public UnsupportedExtension(final Extension ext)
    {
        // Any OID is accepted, and the extension is kept as given, not decoded. A null ext fails
        // at ext.toString() before it is stored.
        super(UnsupportedExtension.class);

        debug(ext.toString());
        this.ext = ext;
    }

    /**
     * Decodes value of extension with specified decoder
     * 
     * @param decoder
     * Decoder of extension value
     * 
     * @return
     * Decoded value
     * 
     * @throws DecodingException
     * Throws in case of error of DER coding
     */
    public TaggedEncodable parseValue(final Decoder2 decoder) throws DecodingException
    {
        // Decodes the raw extnValue bytes with the caller's decoder; nothing is cached, so each
        // call decodes again.
        return BerUtil.decode(decoder, this.ext.getExtnValue().getBytes());
    }

    /**
     * Gets non supported extension
     * 
     * @return
     * Instance of {@link Extension} object
     */
    public Extension getExt()
    {
        return this.ext;
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        // Keeps the stored OID and raw value but takes criticality from the argument, not from the
        // stored extension.
        return new Extension(this.ext.getExtnId(), critical, this.ext.getExtnValue());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Identity rests entirely on the wrapped Extension's hashCode and equals.
        result = prime * result + (this.ext == null ? 0 : this.ext.hashCode());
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
        final UnsupportedExtension other = (UnsupportedExtension)obj;
        if(this.ext == null)
        {
            if(other.ext != null)
                return false;
        }
        else if(!this.ext.equals(other.ext))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("UnsuppertedExtension [ext=").append(this.ext).append("]");
        return builder.toString();
    }

    /**
     * Represents non supported extension
     */
    private final Extension ext;
}
