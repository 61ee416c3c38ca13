package com.melrinia.crl;

import static com.melrinia.crl.CrlBuilderTest.ca;
import static com.melrinia.crl.CrlBuilderTest.client;
import static com.melrinia.crl.CrlBuilderTest.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.RevokedCertificate;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.CrlGenerator;

import org.junit.jupiter.api.Test;

/**
 * The CA-side CrlGenerator (util) revokes a client certificate from the plainest template (the
 * reason entry extension only) and issues a CRL that reads back through the program's CRL classes.
 */
class CrlGeneratorTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void revokedCertificateAndReasonReadBackFromSignedCrl() throws Exception {
        JdkKeyAdapter ca = ca();
        CrlGenerator generator = new CrlGenerator(null, ca, template("full", ""));
        generator.revokeCertificate(client(ca, 21L), CRLReasonKey.KEY_COMPROMISE, null);

        CertificateList crl = CertificateList.decode(generator.createCrl(DAY).encode());

        assertTrue(crl.verifySignature(ca));
        assertFalse(crl.verifySignature(new JdkKeyAdapter()));
        RevokedCertificate entry = crl.getRevokedCertificate(new AsnInteger(21L));
        assertEquals(CRLReasonKey.KEY_COMPROMISE, entry.getReasonCodeExtension().getReason());
        assertEquals(DAY, crl.getTbsCertList().getNextUpdate().getDate().getTime()
                - crl.getTbsCertList().getThisUpdate().getDate().getTime());
    }

    @Test
    void nextCrlLeavesItsParentAsSignedSoTheParentStillMergesAsTheFullCrl() throws Exception {
        JdkKeyAdapter ca = ca();
        CrlGenerator first = new CrlGenerator(null, ca, template("full", ""));
        first.revokeSerial(new AsnInteger(21L), CRLReasonKey.KEY_COMPROMISE, null);
        CertificateList full = first.createCrl(DAY);

        CrlGenerator delta = new CrlGenerator(full, ca, template("delta", ""));
        delta.revokeSerial(new AsnInteger(22L), CRLReasonKey.SUPERSEDED, null);
        CertificateList deltaCrl = delta.createCrl(DAY);

        assertEquals(1, full.getTbsCertList().getRevokedCertificateCount());
        assertTrue(full.verifySignature(ca));
        CrlGenerator merge = new CrlGenerator(deltaCrl, ca, template("full", ""));
        merge.mergeDelta(full);
        assertNotNull(merge.createCrlFromParent().getRevokedCertificate(new AsnInteger(22L)));
    }
}
