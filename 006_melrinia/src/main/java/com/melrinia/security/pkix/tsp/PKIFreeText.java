/*
 * Keeps a sequence of text values that this class's own removal methods never let become empty.
 * The public constructor takes a first element, checks that it is not null and adds it, so a new
 * object starts with one element. removeElementAt refuses to remove the last remaining element,
 * and removeAllElements always refuses; both throw IllegalStateException.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.asn1.TextValue;
import com.melrinia.security.pkix.primitive.AbstractSequence;
import com.melrinia.security.pkix.utils.PKIXUtils;

//~--- classes ----------------------------------------------------------------

/**
 * Sequence of free text elements. It must always contain at least one element.
 */
public class PKIFreeText extends AbstractSequence
{
    //~ Static fields/initializers ===================================================================================================

    /** ASN.1 decoder */
    public static final Decoder2 DECODER = new TspTokenDecoder();

    //~ Constructors =================================================================================================================

    /**
     * Creates a new PKIFreeText object.
     */
    public PKIFreeText(TextValue elem)
    {
        super(PKIFreeText.class);
        // Checked before it is added, so null never becomes the required first element.
        PKIXUtils.verifyNotNull(elem);
        this.sequence.addRequired(elem);
    }

    /**
     * Creates a new PKIFreeText object.
     */
    PKIFreeText(ASN1Sequence seq)
    {
        super(seq, PKIFreeText.class);
    }

    //~ Methods ======================================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeElementAt(int index)
    {
        // Example: with two elements, removing index 0 leaves one. With one element, the call
        // throws and the sequence is unchanged.
        if (this.sequence.size() == 1)
        {
            throw new IllegalStateException("Must contain at least 1 element");
        }

        this.sequence.removeAt(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAllElements()
    {
        // Throws on every call, because clearing would leave zero elements.
        throw new IllegalStateException("Must contain at least 1 element");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder();
        b.append("PKIFreeText [");
        b.append("sequence=").append(this.sequence);
        b.append("]");
        return b.toString();
    }
}
