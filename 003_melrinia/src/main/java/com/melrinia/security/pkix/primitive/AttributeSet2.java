/*
 * Holds a sequence of attributes that its public mutators keep non-empty, and decodes itself from
 * bytes through AttributeSetDecoder.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;

public class AttributeSet2 extends ConstructedSequence
{
    public static final Decoder2 decoder = new AttributeSetDecoder();

    /**
     * The single-attribute constructor is the public way in, so a new set starts with one element.
     */
    public AttributeSet2(Attribute a) {
        super(AttributeSet2.class);
        add(a);
    }

    AttributeSet2(ASN1Sequence s) {
        super(s, AttributeSet2.class);
    }

    public static AttributeSet2 decode(byte[] a) throws PKIXException
    {
        try
        {
            return (AttributeSet2)BerUtil.decode(decoder, a);
        }
        catch (DecodingException x)
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, x);
        }
    }

    @Override
    public void removeAt(int i)
    {
        // The size check runs before the index is used, so on a one-element set even an
        // out-of-range index gets this IllegalStateException.
        if (elements.size() == 1)
            throw new IllegalStateException("Must contain at least 1 element");
        super.removeAt(i);
    }

    @Override
    public void clear()
    {
        throw new IllegalStateException("Must contain at least 1 element");
    }
}
