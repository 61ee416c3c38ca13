/*
 * Base for this package's sequence decoders: subclass constructors fill schema with element
 * decoders in order, and their decode methods call parseElements and cast the elements by
 * position.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDecoder implements Decoder2
{
    protected final TagTypeMap schema;
    
    protected BaseDecoder()
    {
        this.schema = new TagTypeMap();
    }

    /**
     * Returns the live map, so anything added through it changes what every later decode expects.
     */
    public TagTypeMap getSchema()
    {
        return this.schema;
    }

    @Override
    public boolean matchesTag(Asn1Tag t)
    {
        return PrimitiveBase.TAG.equals(t);
    }

    @Override
    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException
    {
        return decode(PrimitiveBase.TAG, in);
    }

    protected ASN1Sequence parseElements(Asn1Tag tag, InputStream in)
    {
        return (ASN1Sequence)schema.decode(tag, in);
    }

    @Override
    public abstract TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException;
}
