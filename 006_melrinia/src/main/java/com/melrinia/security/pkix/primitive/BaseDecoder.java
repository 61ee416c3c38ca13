package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ChoiceTemplate;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDecoder implements Decoder2
{
    protected final ChoiceTemplate template = new ChoiceTemplate();
    
    protected BaseDecoder()
    {
        // do nothing
    }

    @Override
    public boolean canDecode(Asn1Tag next)
    {
        // Acceptance is decided entirely by the entries the subclass adds to the template.
        return template.canDecode(next);
    }

    /**
     * The tag is ignored and decoding is delegated to decode(in), so subclasses only implement the
     * stream form.
     */
    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in)
        throws DecodingException, IOException
    {
        return decode(in);
    }
}
