/*
 * Keeps a set of certificates in the SequenceBase element list. The public constructor starts with
 * no elements, while the package constructor wraps a set already decoded by CertificateSetDecoder.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.SequenceBase;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;

/**
 * ExtendedCertificatesAndCertificates * ::= SET OF ExtendedCertificateOrCertificate
 * certificates [0] IMPLICIT*/
public class ExtCertAndCertSet extends SequenceBase {
    public final static Decoder2 DECODER = new CertificateSetDecoder();

    /** Конструктор класса.*/
    public ExtCertAndCertSet() {
        super(ExtCertAndCertSet.class);
    }


    /**
     * Package-private, so only code in this package, such as the decoder, builds it from a parsed
     * set.
     */
    ExtCertAndCertSet(TaggedValueSet set) {
        super(set, ExtCertAndCertSet.class);
    }


    @Override
    public String toString() {
        // Output is "ExtCertAndCerts [set=...]", where the element list is rendered by its own
        // toString.
        return new StringBuilder()
        .append("ExtCertAndCerts [")
        .append("set=")
        .append(super.elements)
        .append("]").toString();
    }
}
