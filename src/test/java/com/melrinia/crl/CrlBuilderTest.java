package com.melrinia.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Validity;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.util.AsnInteger;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The CA side issues a CRL from an XML template with CrlBuilder, then the next one from it as
 * parent; both are read back with the program's CRL classes (and the JDK's).
 */
class CrlBuilderTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void crlFromTemplateIsSignedNumberedAndExtendedByTheNextOne() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        Name caName = new Name(new X500Principal("CN=Bank CA, C=UA"));
        Date now = new Date();
        Validity validity = new Validity(new Date(now.getTime() - DAY), new Date(now.getTime() + DAY));
        TBSCertificate caInfo = new TBSCertificate(Version.v3, new AsnInteger(1L), ca.getSignatureAlgorithm(),
                caName, validity, caName, ca.getPublicKey());
        caInfo.setExtensions(new Extensions(new SubjectKeyIdentifier(ca.getPublicKey(), ca).toExtension(false)));
        ca.certificate = new Certificate(caInfo, ca);
        Certificate client = new Certificate(new TBSCertificate(Version.v3, new AsnInteger(21L),
                ca.getSignatureAlgorithm(), caName, validity, new Name(new X500Principal("CN=Client")),
                new JdkKeyAdapter().getPublicKey()), ca);

        String template = "<crltemplate><tname>bank</tname><crltype>full</crltype><description>daily</description>"
                + "<template><revokedcert><extension oid=\"2.5.29.21\"/></revokedcert><crlextensions>"
                + "<extension oid=\"2.5.29.35\"/><extension oid=\"2.5.29.20\"/>"
                + "<extension oid=\"2.5.29.46\"><distributionpoint><generalname>"
                + "<uri>http://localhost/delta.crl</uri></generalname></distributionpoint></extension>"
                + "</crlextensions></template></crltemplate>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));

        CrlBuilder builder = new CrlBuilder(null, ca, doc);
        builder.revokeCertificate(client, CRLReasonKey.KEY_COMPROMISE, null);
        CertificateList first = CertificateList.decode(builder.createCrl(DAY).encode());

        assertTrue(first.verifySignature(ca));
        assertEquals(caName.toRfc2253String(), first.getTbsCertList().getIssuer().toRfc2253String());
        assertEquals(0L, first.getTbsCertList().getIssuingDistributionPoint().longValue());
        assertNotNull(first.getRevokedCertificate(new AsnInteger(21L)));
        assertNotNull(first.getTbsCertList().getCrlExtensions().findExtension(FreshestCRL.OID));

        CrlBuilder next = new CrlBuilder(first, ca, doc);
        next.revokeSerial(new AsnInteger(22L), CRLReasonKey.SUPERSEDED, null);
        byte[] der = next.createCrl().encode();
        CertificateList second = CertificateList.decode(der);
        assertEquals(1L, second.getTbsCertList().getIssuingDistributionPoint().longValue());
        assertEquals(2, second.getTbsCertList().getRevokedCertificateCount());

        X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
        jdk.verify(ca.keys.getPublic());
        assertEquals(CRLReason.KEY_COMPROMISE, jdk.getRevokedCertificate(BigInteger.valueOf(21)).getRevocationReason());
        assertEquals(CRLReason.SUPERSEDED, jdk.getRevokedCertificate(BigInteger.valueOf(22)).getRevocationReason());
    }
}
