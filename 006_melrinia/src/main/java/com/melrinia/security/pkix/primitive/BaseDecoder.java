package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ChoiceTemplate;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDecoder implements ASN1Decoder
{
    protected final ChoiceTemplate template = new ChoiceTemplate();
    
    protected BaseDecoder()
    {
        // do nothing
    }

    @Override
    public boolean canDecode(ASN1Tag next)
    {
        // Acceptance is decided entirely by the entries the subclass adds to the template.
        return template.canDecode(next);
    }

    /**
     * The tag is ignored and decoding is delegated to decode(in), so subclasses only implement the
     * stream form.
     */
    @Override
    public ASN1Parameters decode(ASN1Tag tag, InputStream in)
        throws ASN1Exception, IOException
    {
        return decode(in);
    }
}
