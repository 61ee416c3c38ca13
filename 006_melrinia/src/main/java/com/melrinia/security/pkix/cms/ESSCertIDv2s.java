package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.pkix.primitive.AbstractSequence;

public class ESSCertIDv2s extends AbstractSequence {
    public static final ASN1Decoder TEMPLATE = new ContentInfoWrapperParser();
    
    public ESSCertIDv2s() {
        super(ESSCertIDv2s.class);
    }
    
    /**
     * Keeps the array order; a null array throws NullPointerException, and an empty one gives an
     * empty sequence.
     */
    public ESSCertIDv2s(final CertificateIdentifier[] certIDs) {
        super(ESSCertIDv2s.class);
        for (final CertificateIdentifier os : certIDs) {
            this.sequence.addElement(os);
        }
    }
    
    ESSCertIDv2s(final ASN1Encoder enc) {
        super(enc, ESSCertIDv2s.class);
    }
    
    /**
     * Returns a new array on each call, so changing it does not affect the sequence.
     */
    public CertificateIdentifier[] getItems() {
        final CertificateIdentifier[] dgstAlgID = new CertificateIdentifier[this.sequence.size()];
        for (int i = 0; i < this.sequence.size(); ++i) {
            dgstAlgID[i] = (CertificateIdentifier)this.sequence.elementAt(i);
        }
        return dgstAlgID;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("ESSCertIDv2s").append(" [").append("sequence=").append(this.sequence).append("]").toString();
    }
}
