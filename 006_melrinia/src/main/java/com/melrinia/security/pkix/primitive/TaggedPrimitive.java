package com.melrinia.security.pkix.primitive;

import com.melrinia.security.pkix.log.PkixBaseLogger;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;

/**
 * Subclasses report ASN1Sequence.SEQUENCE_TAG as their tag, so each one encodes as the same constructed type
 * the encoder produces.
 */
public abstract class TaggedPrimitive extends PkixBaseLogger implements TaggedEncodable
{
    public static final Asn1Tag TAG = ASN1Sequence.SEQUENCE_TAG;

    protected TaggedPrimitive(Class clazz)
    {
        super(clazz);
    }

    @Override
    public Asn1Tag getTag()
    {
        return TAG;
    }
}
