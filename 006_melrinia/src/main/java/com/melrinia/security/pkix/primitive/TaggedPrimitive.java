package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;

/**
 * Subclasses report ASN1Encoder.TAG as their tag, so each one encodes as the same constructed type
 * the encoder produces.
 */
public abstract class TaggedPrimitive extends AbstractPrimitive implements ASN1Parameters
{
    public static final ASN1Tag TAG = ASN1Encoder.TAG;

    protected TaggedPrimitive(Class clazz)
    {
        super(clazz);
    }

    @Override
    public ASN1Tag getTag()
    {
        return TAG;
    }
}
