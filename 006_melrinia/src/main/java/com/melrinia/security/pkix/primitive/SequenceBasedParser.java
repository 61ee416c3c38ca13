/*
 * Base for decoders that hold an AsnChoice template filled in by subclasses. matchesTag asks that
 * template whether a tag fits. The tagged decode drops its tag and calls the one-argument decode,
 * which subclasses supply.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;

import java.io.IOException;
import java.io.InputStream;

public abstract class SequenceBasedParser implements Decoder2
{
    protected final AsnChoice template = new AsnChoice();
    
    protected SequenceBasedParser()
    {
        // do nothing
    }

    @Override
    public boolean matchesTag(Asn1Tag next)
    {
        return template.matchesTag(next);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in)
        throws DecodingException, IOException
    {
        return decode(in);
    }
}
