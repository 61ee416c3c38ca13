package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.PolicyInformations;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2,
 * policies SEQUENCE OF PolicyInformation OPTIONAL } (RFC 5035).
 */
public class SigningCertificateV2 extends PrimitiveBase {

    public static final Decoder2 TEMPLATE = new OriginatorInfoTemplate();

    private final ESSCertIDv2Sequence certs;
    private PolicyInformations policies;

    public SigningCertificateV2(ESSCertIDv2Sequence certs) {
        super(SigningCertificateV2.class);
        PKIXUtils.verifyNotNull(certs);
        this.certs = certs;
    }

    public void setSigningCert(PolicyInformations policies) {
        this.policies = policies;
    }

    /**
     * The cert ID whose issuer serial number is the certificate's, or null.
     */
    public CertificateDigestInfo findCertId(Certificate certificate) {
        for (int i = 0; i < certs.size(); i++) {
            CertificateDigestInfo id = (CertificateDigestInfo) certs.elementAt(i);
            if (id.getIssuerAndSerialNumber() != null
                    && id.getIssuerAndSerialNumber().getSecond().equals(certificate.getInfo().getSerialNumber())) {
                return id;
            }
        }
        return null;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(certs);
        seq.addOptional(policies);
        seq.encode(tag, out);
    }
}
