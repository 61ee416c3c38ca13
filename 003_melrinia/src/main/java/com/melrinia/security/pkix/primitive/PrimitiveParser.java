package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSetReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the decoders of the PKIX SET OF structures: {@link #structure} reads the SET with the
 * element decoder; subclasses wrap the decoded set.
 */
public abstract class PrimitiveParser implements Decoder2
{
    protected final TaggedValueSetReader structure;

    protected PrimitiveParser(Decoder2 element)
    {
        structure = new TaggedValueSetReader(element);
    }

    @Override
    public boolean matchesTag(Asn1Tag tag)
    {
        return SequenceBase.TAG.equals(tag);
    }

    @Override
    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException
    {
        return decode(SequenceBase.TAG, in);
    }

    @Override
    public abstract TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException;
}
