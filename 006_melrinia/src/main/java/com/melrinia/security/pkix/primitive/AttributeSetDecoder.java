/*
 * Decodes an attribute set: the delegate built from Attribute.TEMPLATE in AbstractWrappedDecoder
 * reads the content, and the resulting sequence is wrapped in AttributeSet2, whose DECODER field
 * holds an instance of this class.
 */
package com.melrinia.security.pkix.primitive;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;

import java.io.InputStream;

final class AttributeSetDecoder extends AbstractWrappedDecoder
{
    public AttributeSetDecoder()
    {
        super(Attribute.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException
    {
        // The cast assumes the delegate built from Attribute.TEMPLATE returns an ASN1Sequence
        // sequence.
        return new AttributeSet2((ASN1Sequence)delegate.decode(tag, in));
    }
}
