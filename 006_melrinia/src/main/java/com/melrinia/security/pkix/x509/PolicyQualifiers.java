/*
 * Holds a sequence of PolicyQualifierInfo elements that the public API keeps non-empty. The public
 * constructor seeds it with one element, single removals are refused when one element remains, and
 * clearing is always refused. The package-private constructor wraps a decoded sequence as it is.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractSequence;
import com.melrinia.security.pkix.utils.PKIXUtils;

public class PolicyQualifiers extends AbstractSequence
{
    public static final Decoder2 DECODER = new GeneralNamesTemplate();

    public PolicyQualifiers(PolicyQualifierInfo initial)
    {
        super(PolicyQualifiers.class);
        debug("initial = " + initial);
        PKIXUtils.verifyNotNull(initial);
        addElement(initial);
    }

    PolicyQualifiers(ASN1Sequence source)
    {
        super(source, PolicyQualifiers.class);
    }

    @Override
    public void removeElementAt(int i)
    {
        debug ("INDEX = " + i);
        // With 2 elements removing one succeeds; with 1 this throws IllegalStateException before
        // the parent is called, and index range checks are left to super.
        if (sequence.size() == 1)
        {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        super.removeElementAt(i);
    }

    @Override
    public void removeAllElements()
    {
        // Clearing would leave zero elements, so it is refused unconditionally, even when the
        // sequence has several elements.
        throw new IllegalStateException("Must contain at least 1 element");
    }

    @Override
    public String toString()
    {
        return "PolicyQualifiers [sequence=" + sequence + "]";
    }

}
