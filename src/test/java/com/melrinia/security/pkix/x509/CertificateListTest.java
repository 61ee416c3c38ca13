package com.melrinia.security.pkix.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.util.AsnInteger;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * A CRL signed and read back through the program's own X.509 classes.
 */
class CertificateListTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void signedCrlParsesBackAndAnswersRevocation() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        Name issuer = new Name(new X500Principal("CN=Test CA, O=Bank, C=UA"));
        Date now = new Date(1700000000000L);

        TBSCertList tbs = new TBSCertList(Version.v2, ca.getSignatureAlgorithm(), issuer, new Time(now));
        tbs.setNextUpdate(new Time(new Date(now.getTime() + DAY)));
        RevokedCertificates revoked = new RevokedCertificates();
        revoked.add(new RevokedCertificate(new AsnInteger(5L), new Time(new Date(now.getTime() - DAY))));
        revoked.add(new RevokedCertificate(new AsnInteger(7L), new Time(now)));
        tbs.setRevokedCertificates(revoked);

        byte[] der = new CertificateList(tbs, ca).encode();

        CertificateList crl = CertificateList.decode(der);
        assertTrue(crl.verifySignature(ca));
        assertEquals(2, crl.getTbsCertList().getRevokedCertificateCount());
        assertNotNull(crl.getRevokedCertificate(new AsnInteger(7L)));
        assertNull(crl.getRevokedCertificate(new AsnInteger(6L)));
        assertEquals(now, crl.getRevokedCertificate(new AsnInteger(7L)).getRevocationDate().getDate());
        assertEquals(issuer.toRfc2253String(), crl.getTbsCertList().getIssuer().toRfc2253String());

        // The same bytes are a well-formed, correctly signed CRL for the JDK too.
        X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(der));
        jdk.verify(ca.keys.getPublic());
        assertNotNull(jdk.getRevokedCertificate(BigInteger.valueOf(5)));
    }

    @Test
    void tamperedCrlFailsItsSignatureCheck() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        TBSCertList tbs = new TBSCertList(Version.v2, ca.getSignatureAlgorithm(),
                new Name(new X500Principal("CN=Test CA")), new Time(new Date(1700000000000L)));
        RevokedCertificates revoked = new RevokedCertificates();
        revoked.add(new RevokedCertificate(new AsnInteger(5L), new Time(new Date(1700000000000L))));
        tbs.setRevokedCertificates(revoked);
        CertificateList crl = new CertificateList(tbs, ca);

        // Dropping the entry after signing leaves the signature over the old list.
        crl.getTbsCertList().getRevokedCertificates().clear();
        assertFalse(CertificateList.decode(crl.encode()).verifySignature(ca));
        assertFalse(crl.verifySignature(new JdkKeyAdapter()));
    }
}
