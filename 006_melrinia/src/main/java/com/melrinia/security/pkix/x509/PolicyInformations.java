/*
 * Wraps an ASN.1 sequence of PolicyInformation entries. It is filled from an array or from an
 * already decoded sequence, and read back out as a new array.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractSequence;

public class PolicyInformations extends AbstractSequence {
    public static final Decoder2 DECODER = new DistributionPointNameTemplate();

    public PolicyInformations() {
        super(PolicyInformations.class);
    }

    /**
     * Package-private, so only code in this package can wrap an existing sequence directly.
     */
    PolicyInformations(ASN1Sequence encoder) {
        super(encoder, PolicyInformations.class);
    }

    /**
     * Adds the entries in array order; a null array throws NullPointerException at info.length.
     */
    public PolicyInformations(PolicyInformation[] info) {
        super(PolicyInformations.class);
        PolicyInformation[] items = info;
        int length = info.length;
        for (int i = 0; i < length; ++i) {
            PolicyInformation pi = items[i];
            sequence.add(pi);
        }
    }

    /**
     * Builds a fresh array on each call, so changing it does not alter the sequence. Each element
     * is cast, so a non-PolicyInformation element fails with ClassCastException.
     */
    public PolicyInformation[] getPolicyInformations() {
        PolicyInformation[] info = new PolicyInformation[sequence.size()];
        for (int i = 0; i < sequence.size(); ++i) {
            info[i] = (PolicyInformation) sequence.get(i);
        }
        return info;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("PolicyInformations");
        buf.append(" [");
        buf.append("sequence=").append(sequence);
        buf.append("]");
        return buf.toString();
    }
}
