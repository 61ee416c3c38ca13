/*
 * A list of CertificateIdentifier elements kept in the inherited elements list, with TEMPLATE as
 * its shared decoder. It can be built empty, from an array, or from a decoded sequence, and
 * getItems copies the list back into an array.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.ElementList;

public class ESSCertIDv2s extends ElementList {
    public static final Decoder2 TEMPLATE = new ContentInfoWrapperParser();
    
    public ESSCertIDv2s() {
        super(ESSCertIDv2s.class);
    }
    
    public ESSCertIDv2s(final CertificateIdentifier[] certIDs) {
        super(ESSCertIDv2s.class);
        // Elements are added in array order; a null array throws NullPointerException.
        for (final CertificateIdentifier os : certIDs) {
            this.elements.add(os);
        }
    }
    
    ESSCertIDv2s(final ASN1Sequence enc) {
        super(enc, ESSCertIDv2s.class);
    }
    
    public CertificateIdentifier[] getItems() {
        final CertificateIdentifier[] dgstAlgID = new CertificateIdentifier[this.elements.size()];
        for (int i = 0; i < this.elements.size(); ++i) {
            // Each cast expects every stored element to be a CertificateIdentifier; the array is
            // new, so changing it leaves the list alone.
            dgstAlgID[i] = (CertificateIdentifier)this.elements.get(i);
        }
        return dgstAlgID;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("ESSCertIDv2s").append(" [").append("elements=").append(this.elements).append("]").toString();
    }
}
