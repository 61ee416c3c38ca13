/*
 * Keeps a SEQUENCE OF UTF8String with at least one element: the public constructor seeds it with
 * one required string, removeAt refuses to drop the last element, and clear always throws.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;
import com.melrinia.util.Utf8String;
import com.melrinia.security.pkix.primitive.ConstructedSequence;
import com.melrinia.security.pkix.utils.PKIXUtils;

/**
 * ASN.1 type <code>PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String</code>.
 */
public class PKIFreeText extends ConstructedSequence {

    public PKIFreeText(Utf8String firstField) {
        super(PKIFreeText.class);

        PKIXUtils.verifyNotNull(firstField);

        this.elements.add(firstField);
    }

    PKIFreeText(ASN1Sequence elements) {
        super(elements, PKIFreeText.class);
    }

    @Override
    public void removeAt(int index) {
        // With two elements, a removeAt succeeds and leaves one; a second removeAt then throws
        // instead of emptying the list.
        if (this.elements.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }

        this.elements.remove(index);
    }

    @Override
    public void clear() {
        // Unconditional, since clearing would leave zero elements.
        throw new IllegalStateException("Must contain at least 1 element");
    }

    @Override
    public String toString() {
        return "PKIFreeText [sequence=" + this.elements + "]";
    }

    public static final Decoder2 DECODER = new PKIFreeTextParser();
}
