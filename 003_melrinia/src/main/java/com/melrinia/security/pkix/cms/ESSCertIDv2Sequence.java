package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.ElementList;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;

/**
 * SEQUENCE OF ESSCertIDv2 (RFC 5035), the certificate list of a SigningCertificateV2.
 */
public class ESSCertIDv2Sequence extends ElementList {

    public static final Decoder2 TEMPLATE = new CrlParser();

    public ESSCertIDv2Sequence() {
        super(ESSCertIDv2Sequence.class);
    }

    ESSCertIDv2Sequence(ASN1Sequence sequence) {
        super(sequence, ESSCertIDv2Sequence.class);
    }
}
