/*
 * Holds a SEQUENCE of PolicyQualifierInfo that must keep at least one element. The public
 * constructor checks and adds the first element. removeAt refuses to remove the last remaining
 * element, and clear always throws. Decoding goes through TEMPLATE.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.ConstructedSequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;

public class PolicyQualifiers extends ConstructedSequence {

    public PolicyQualifiers(PolicyQualifierInfo initial) {
        super(PolicyQualifiers.class);
        debug("initial = " + initial);
        
        PKIXUtils.verifyNotNull(initial);
        add(initial);
    }

    /**
     * Package-private constructor that wraps an already-built sequence, for use by the decoder.
     */
    PolicyQualifiers(ASN1Sequence sequence) {
        super(sequence, PolicyQualifiers.class);
    }

    @Override
    public void removeAt(int index) {
        debug("INDEX = " + index);
        // Checks the current size and not the index, so any removal is refused while only one
        // element remains.
        if (elements.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        super.removeAt(index);
    }

    @Override
    public void clear() {
        // Always throws, because clearing would leave an empty sequence.
        throw new IllegalStateException("Must contain at least 1 element");
    }

    public static final Decoder2 TEMPLATE = new CertificateListDecoder();

    @Override
    public String toString() {
        return "PolicyQualifiers [sequence=" + elements + "]";
    }
}
