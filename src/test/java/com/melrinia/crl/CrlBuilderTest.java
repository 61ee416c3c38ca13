package com.melrinia.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.exception.OcspException;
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
import java.security.cert.CertificateException;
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

    private static final Name CA_NAME = name("CN=Bank CA, C=UA");
    private static final Date NOW = new Date();
    private static final Validity VALIDITY = new Validity(new Date(NOW.getTime() - DAY), new Date(NOW.getTime() + DAY));

    private static Name name(String dn) {
        try {
            return new Name(new X500Principal(dn));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JdkKeyAdapter ca() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        TBSCertificate caInfo = new TBSCertificate(Version.v3, new AsnInteger(1L), ca.getSignatureAlgorithm(),
                CA_NAME, VALIDITY, CA_NAME, ca.getPublicKey());
        caInfo.setExtensions(new Extensions(new SubjectKeyIdentifier(ca.getPublicKey(), ca).toExtension(false)));
        ca.certificate = new Certificate(caInfo, ca);
        return ca;
    }

    static Certificate client(JdkKeyAdapter issuer, long serial) throws Exception {
        return new Certificate(new TBSCertificate(Version.v3, new AsnInteger(serial), issuer.getSignatureAlgorithm(),
                CA_NAME, VALIDITY, name("CN=Client"), new JdkKeyAdapter().getPublicKey()), issuer);
    }

    static Document template(String type, String crlExtensions) throws Exception {
        String xml = "<crltemplate><tname>bank</tname><crltype>" + type + "</crltype><description>daily</description>"
                + "<template><revokedcert><extension oid=\"2.5.29.21\"/></revokedcert><crlextensions>"
                + crlExtensions + "</crlextensions></template></crltemplate>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static final String FRESHEST = "<extension oid=\"2.5.29.46\"><distributionpoint><generalname>"
            + "<uri>http://localhost/delta.crl</uri></generalname></distributionpoint></extension>";

    @Test
    void crlFromTemplateIsSignedNumberedAndExtendedByTheNextOne() throws Exception {
        JdkKeyAdapter ca = ca();
        Certificate client = client(ca, 21L);
        Document doc = template("full", "<extension oid=\"2.5.29.35\"/><extension oid=\"2.5.29.20\"/>" + FRESHEST);

        CrlBuilder builder = new CrlBuilder(null, ca, doc);
        builder.revokeCertificate(client, CRLReasonKey.KEY_COMPROMISE, null);
        CertificateList first = CertificateList.decode(builder.createCrl(DAY).encode());

        assertTrue(first.verifySignature(ca));
        assertEquals(CA_NAME.toRfc2253String(), first.getTbsCertList().getIssuer().toRfc2253String());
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

    @Test
    void templateTypeAndIssuerRulesRejectTheCrl() throws Exception {
        JdkKeyAdapter ca = ca();
        // A delta template may not carry FreshestCRL, a full one not DeltaCRLIndicator.
        assertThrows(OcspException.class, () -> new CrlBuilder(null, ca, template("DELTA", FRESHEST)).createCrl(DAY));
        assertThrows(OcspException.class, () -> new CrlBuilder(null, ca,
                template("full", "<extension oid=\"2.5.29.27\"/>")).createCrl(DAY));
        assertThrows(OcspException.class, () -> new CrlBuilder(null, ca, template("delta", "")).mergeDelta(null));
        // A certificate signed by another key is not this CA's to revoke.
        CrlBuilder builder = new CrlBuilder(null, ca, template("full", ""));
        assertThrows(CertificateException.class, () -> builder.revokeCertificate(client(ca(), 30L),
                CRLReasonKey.KEY_COMPROMISE, null));
    }
}
