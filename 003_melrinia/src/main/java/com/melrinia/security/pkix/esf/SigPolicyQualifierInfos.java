package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

/**
* SigPolicyQualifierInfos ASN.1 object, a sequence that keeps at least one element
*/
public class SigPolicyQualifierInfos extends ConstructedSequence {
    public static final Decoder2 DECODER = new SigPolicyQualifierInfosDecoder();

    /**
    * Basic constructor
    *
    * @param element the first element of the sequence
    */
    public SigPolicyQualifierInfos(SigningCertificateRef element) {
        super(SigPolicyQualifierInfos.class);
        add(element);
    }

    /**
     * Package-private, used by the decoder to wrap an already decoded sequence.
     */
    SigPolicyQualifierInfos(ASN1Sequence sequence) {
        super(sequence, SigPolicyQualifierInfos.class);
    }

    /**
    * Refuses to remove the last remaining element.
    */
    @Override
    public void removeAt(int index) {
        // Checks the size only, so with one element any index is refused, even an out-of-range
        // one.
        if (elements.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }

        super.removeAt(index);
    }

    /**
    * Always fails, since the sequence must keep at least one element.
    */
    @Override
    public void clear() {
        throw new IllegalStateException("Must contain at least 1 element");
    }

    @Override
    public String toString() {
        return new StringBuilder("SigPolicyQualifierInfos [sequence=").append(elements)
                .append("]").toString();
    }
}
