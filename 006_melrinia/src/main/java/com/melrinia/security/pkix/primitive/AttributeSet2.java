/*
 * Holds a set of attributes that cannot shrink below one element. The public constructor starts it
 * with one attribute, and the package constructor wraps a sequence already read by
 * AttributeSetDecoder. The two removal methods refuse to empty it. decode runs DECODER through
 * BerUtil and turns a DecodingException into PKIXException code 2.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;

/**
 * A collection of attributes that must always contain at least one
 * element.
 */
public class AttributeSet2 extends AbstractSequence
{
    public static final Decoder2 DECODER = new AttributeSetDecoder();

    public AttributeSet2(Attribute attribute )
    {
        super(AttributeSet2.class);
 
        addElement(attribute);
    }

    AttributeSet2(ASN1Sequence sequence)
    {
        super(sequence, AttributeSet2.class);
    }

    public static AttributeSet2 decode(byte[] data) throws PKIXException
    {
        try
        {
            return (AttributeSet2)BerUtil.decode(DECODER, data);
        }
        catch (DecodingException e)
        {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public void removeElementAt(int index)
    {
        // The size is checked before the index is used, so a one-element set throws for any index;
        // with two elements, removing either one leaves one.
        if (sequence.size() == 1)
        {
            throw new IllegalStateException(
                "Must contain at least 1 element");
        }

        super.removeElementAt(index);
    }

    @Override
    public void removeAllElements()
    {
        // Always throws, even with several elements, because clearing would leave zero.
        throw new IllegalStateException("Must contain at least 1 element");
    }
}
