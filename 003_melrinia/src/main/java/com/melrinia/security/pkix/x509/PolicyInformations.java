/*
 * Holds an ordered list of PolicyInformation entries on top of ConstructedSequence's elements. The
 * list can be filled from an array or from a decoded sequence, or left empty.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

public class PolicyInformations extends ConstructedSequence {

    public PolicyInformations() {
        super(PolicyInformations.class);
    }

    PolicyInformations( ASN1Sequence seq ) {
        super(seq, PolicyInformations.class);
    }

    public PolicyInformations(PolicyInformation[] policies) {
        super(PolicyInformations.class);
        // Entries keep the array's order. A null array throws NullPointerException in this loop.
        for (PolicyInformation information : policies) {
            elements.add(information);
        }
    }

    public PolicyInformation[] toArray() {
        // Each element is cast back, so an element of any other type added through the base class
        // would throw ClassCastException here.
        PolicyInformation[] policies = new PolicyInformation[elements.size()];
        for(int i = 0; i < elements.size(); i++) {
            policies[i] = (PolicyInformation) elements.get(i);
        }
        return policies;
    }

    public static final Decoder2 DECODER = new PolicyInformationsDecoder();

    @Override
    public String toString() {
        return "PolicyInformations [sequence=" + this.elements + "]";
    }
}
