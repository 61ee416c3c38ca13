package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

/**
 * Sequence of X509 Certificates. Simple class representing a sequence of X509 Certificates.
 */
public class CertificateChain extends ConstructedSequence {

    public CertificateChain() {
        super( CertificateChain.class);
    }

    /**
     * Package-private, and it takes an already-decoded sequence.
     */
    CertificateChain( ASN1Sequence seq) {
        super( seq, CertificateChain.class);
    }

    /**
     * Cerficate chain constructor. Create a sequence from an array of X509 Certificates.
     * 
     * @param certificates
     *            array of Certificate
     */
    public CertificateChain( Certificate[] certificates) {
        super( CertificateChain.class);
        // A null array throws a NullPointerException. The certificates keep the same order as the
        // array.
        for( Certificate cert : certificates) {
            this.elements.add( cert);
        }
    }

    /**
     * Return the array of X509 Certificates from this sequence.
     * 
     * @return the array of X509 Certificates
     */
    public Certificate[] getCertificates() {
        // Every element must be a Certificate, or a ClassCastException is thrown. An empty chain
        // returns an empty array.
        Certificate[] certs = new Certificate[this.elements.size()];
        for( int i = 0; i < this.elements.size(); i++) {
            Certificate cert = (Certificate) this.elements.get( i);
            certs[i] = cert;
        }
        return certs;
    }

    @Override
    public String toString() {
        return "Certificates [sequence=" + this.elements + "]";
    }
    
    public static final Decoder2 DECODER = new CertificateDecoder2();
}
