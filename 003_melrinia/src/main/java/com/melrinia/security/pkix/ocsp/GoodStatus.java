/*
 * A status type with no fields of its own. It is built either empty or, inside this package, from
 * an already decoded sequence through ConstructedSequence.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.ConstructedSequence;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;

public class GoodStatus extends ConstructedSequence {

    public static final Decoder2 DECODER = new ResponseDataTemplate();

    public GoodStatus() {
        super(GoodStatus.class);
    }

    GoodStatus(ASN1Sequence asn1Seq) {
        super(asn1Seq, GoodStatus.class);
    }
}
