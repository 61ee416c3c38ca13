package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.cms.CmsAttributes;
import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Name;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * The PKCS#10 certificate request the registration wizard sends for a new key.
 */
class CertificationRequestTest {

    @Test
    void signedRequestParsesBackWithSubjectKeyAndSignature() throws Exception {
        JdkKeyAdapter key = new JdkKeyAdapter();
        Name subject = new Name(new X500Principal("CN=Ivan Petrenko, O=Client, C=UA"));
        CertificationRequestInfo info = new CertificationRequestInfo(subject, key.keys.getPublic());

        byte[] der = new CertificationRequest(info, key).encode();

        CertificationRequest parsed = CertificationRequest.decode(der);
        assertTrue(parsed.verify(key));
        assertEquals(subject.toRfc2253String(), parsed.getInfo().getSubject().toRfc2253String());
        assertEquals(0, parsed.getInfo().getVersion().intValue());
        assertArrayEquals(key.keys.getPublic().getEncoded(), parsed.getInfo().getSubjectPublicKeyInfo().encode());
        assertEquals(JdkKeyAdapter.ECDSA_WITH_SHA256, parsed.getAlgorithmId().getOID());
        assertArrayEquals(der, parsed.encode());
    }

    @Test
    void requestSignedByAnotherKeyOrWronglyTaggedIsRejected() throws Exception {
        JdkKeyAdapter key = new JdkKeyAdapter();
        CertificationRequestInfo info = new CertificationRequestInfo(
                new Name(new X500Principal("CN=Client")), key.keys.getPublic());
        byte[] der = new CertificationRequest(info, key).encode();

        assertFalse(CertificationRequest.decode(der).verify(new JdkKeyAdapter()));
        byte[] asSet = der.clone();
        asSet[0] = 0x31;
        assertThrows(PKIXException.class, () -> CertificationRequest.decode(asSet));
    }

    @Test
    void setAttributeReplacesTheAttributeAtItsIndex() throws Exception {
        CertificationRequestInfo info = new CertificationRequestInfo(
                new Name(new X500Principal("CN=Client")), new JdkKeyAdapter().keys.getPublic());
        info.addAttribute(CmsAttributes.contentType(new PolicyOid("1.2.840.113549.1.7.1")));
        Attribute signedData = CmsAttributes.contentType(new PolicyOid("1.2.840.113549.1.7.2"));
        info.setAttribute(signedData, 0);

        assertEquals(1, info.getAttributeCount());
        assertSame(signedData, info.getAttribute(0));
    }
}
