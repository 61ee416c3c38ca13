package com.melrinia.security.pkix.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Validity;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.UsageBits;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * CMS SignedData of a document: a signer certificate issued and a signature built with the
 * program's X.509/CMS structures, encoded, read back and verified by SignedData itself.
 */
class SignedDataTest {

    private static final PolicyOid DATA = new PolicyOid("1.2.840.113549.1.7.1");

    private static JdkKeyAdapter signer(UsageBits usage) throws Exception {
        JdkKeyAdapter key = new JdkKeyAdapter();
        Name name = new Name(new X500Principal("CN=Client signer, O=Client, C=UA"));
        Date now = new Date();
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(42L), key.getSignatureAlgorithm(),
                name, new Validity(new Date(now.getTime() - 3600000L), new Date(now.getTime() + 3600000L)),
                name, key.getPublicKey());
        tbs.setExtensions(new Extensions(new KeyUsage(usage).toExtension(true)));
        key.certificate = new Certificate(tbs, key);
        return key;
    }

    private static byte[] signedData(JdkKeyAdapter key, byte[] content) throws Exception {
        AttributeSet2 attrs = new AttributeSet2(new Attribute(CmsOids.CONTENT_TYPE, DATA));
        attrs.addAttribute(new Attribute(CmsOids.MESSAGE_DIGEST, new OctetStringValue(key.digest(content))));
        ByteArrayOutputStream signedBytes = new ByteArrayOutputStream();
        attrs.encodeTo(attrs.getTag(), signedBytes);

        SignerInfo si = new SignerInfo(new AsnInteger(1L),
                SignerIdentifier.ofIssuerAndSerialNumber(new IssuerAndSerialNumber(key.certificate)),
                key.getDigestAlgorithm(), attrs, key.getSignatureAlgorithm(),
                new OctetStringValue(key.sign(signedBytes.toByteArray())), null);
        AlgorithmIdentifiers digests = new AlgorithmIdentifiers();
        digests.addElement(key.getDigestAlgorithm());
        ContentInfo2 encapsulated = new ContentInfo2(DATA);
        encapsulated.setContent(new OctetStringValue(content));
        SignerInfos signers = new SignerInfos();
        signers.addElement(si);
        return new SignedData(new AsnInteger(1L), digests, encapsulated, signers).encode();
    }

    @Test
    void signedDocumentRoundTripsAndVerifies() throws Exception {
        JdkKeyAdapter key = signer(UsageBits.DIGITAL_SIGNATURE);
        byte[] document = "Payment order 17, 1500.00 UAH".getBytes(StandardCharsets.UTF_8);

        SignedData parsed = SignedData.fromBytes(signedData(key, document));

        assertTrue(parsed.verifyContent(key, key));
        assertArrayEquals(document, parsed.getContentInfo().getContent().getBytes());
        assertEquals(new AsnInteger(42L),
                parsed.getSignerInfo(0).getSid().getIssuerAndSerialNumber().getSerialNumber());

        // The signer certificate the program built is a valid X.509 certificate for the JDK too.
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(key.certificate.encode()));
        jdk.verify(key.keys.getPublic());
        assertTrue(jdk.getKeyUsage()[0]);
    }

    @Test
    void alteredContentOrSignerWithoutSigningUsageIsRejected() throws Exception {
        JdkKeyAdapter key = signer(UsageBits.DIGITAL_SIGNATURE);
        byte[] der = signedData(key, "amount 1500.00".getBytes(StandardCharsets.UTF_8));
        SignedData parsed = SignedData.fromBytes(der);
        parsed.getContentInfo().setContent(new OctetStringValue("amount 9500.00".getBytes(StandardCharsets.UTF_8)));
        PKIXException altered = assertThrows(PKIXException.class, () -> parsed.verifyContent(key, key));
        assertTrue(altered.getMessage().startsWith("Incorrect digest of data"), altered.getMessage());

        JdkKeyAdapter encipherOnly = signer(UsageBits.KEY_ENCIPHERMENT);
        SignedData other = SignedData.fromBytes(signedData(encipherOnly, new byte[] {1, 2, 3}));
        PKIXException usage = assertThrows(PKIXException.class, () -> other.verifyContent(encipherOnly, encipherOnly));
        assertEquals("Illegal certificate key usage", usage.getMessage());
    }

    @Test
    void documentWithoutSignersDoesNotVerify() throws Exception {
        ContentInfo2 encapsulated = new ContentInfo2(DATA);
        encapsulated.setContent(new OctetStringValue(new byte[] {1, 2, 3}));
        SignedData unsigned = new SignedData(new AsnInteger(1L), new AlgorithmIdentifiers(), encapsulated, new SignerInfos());
        assertThrows(PKIXException.class, () -> unsigned.verifyContents(List.of(), List.of()));
    }
}
