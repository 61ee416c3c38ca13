package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.cms.EnvelopedData;
import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.crypto.WrapAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Validity;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.UsageBits;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * A document encrypted for a bank recipient as CMS EnvelopedData (one key-agreement recipient
 * info), carried in a ContentInfo, read back and opened by the recipient.
 */
class EnvelopedDataBuilderTest {

    private static final long HOUR = 3600000L;
    private static final PolicyOid DATA = new PolicyOid("1.2.840.113549.1.7.1");

    private static Certificate certify(JdkKeyAdapter key, long serial, String dn, UsageBits usage, Date notAfter)
            throws Exception {
        Name name = new Name(new X500Principal(dn));
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(serial), key.getSignatureAlgorithm(),
                name, new Validity(new Date(notAfter.getTime() - 2 * HOUR), notAfter), name, key.getPublicKey());
        tbs.setExtensions(new Extensions(new KeyUsage(usage).toExtension(true)));
        return new Certificate(tbs, key);
    }

    /** AES-128 key wrap under an ECDH secret of the two parties. */
    private static byte[] wrapKey(int mode, PrivateKey own, Certificate other, byte[] key) throws GeneralSecurityException {
        PublicKey peer = java.security.KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(other.getInfo().getSubjectPublicKeyInfo().encode()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(peer, true);
        Cipher wrap = Cipher.getInstance("AESWrap");
        wrap.init(mode, new SecretKeySpec(Arrays.copyOf(agreement.generateSecret(), 16), "AES"));
        return mode == Cipher.WRAP_MODE ? wrap.wrap(new SecretKeySpec(key, "AES"))
                : wrap.unwrap(key, "AES", Cipher.SECRET_KEY).getEncoded();
    }

    /** AES-128-CBC content cipher with a fixed IV. */
    private static CipherAdapter contentCipher(byte[] key) {
        return new CipherAdapter() {
            private byte[] run(int mode, byte[] data) throws CryptoException {
                try {
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
                    return c.doFinal(data);
                } catch (GeneralSecurityException e) {
                    throw new CryptoException("cipher", e);
                }
            }

            public byte[] encrypt(byte[] data) throws CryptoException {
                return run(Cipher.ENCRYPT_MODE, data);
            }

            public byte[] decrypt(byte[] data) throws CryptoException {
                return run(Cipher.DECRYPT_MODE, data);
            }

            public AlgorithmIdentifier getCipherAlgorithm() {
                return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2");
            }
        };
    }

    @Test
    void recipientOpensEnvelopedDocument() throws Exception {
        Date notAfter = new Date(System.currentTimeMillis() + HOUR);
        JdkKeyAdapter client = new JdkKeyAdapter();
        Certificate clientCert = certify(client, 5L, "CN=Client, C=UA", UsageBits.KEY_AGREEMENT, notAfter);
        JdkKeyAdapter bank = new JdkKeyAdapter();
        Certificate bankCert = certify(bank, 9L, "CN=Bank, C=UA", UsageBits.KEY_AGREEMENT, notAfter);
        byte[] sessionKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] document = "Payment order 17, 1500.00 UAH".getBytes(StandardCharsets.UTF_8);

        EnvelopedDataBuilder builder = new EnvelopedDataBuilder(new WrapAdapter() {
            public com.melrinia.util.BitString getPublicKey() {
                return null;
            }

            public byte[] wrap(Certificate recipient) throws CryptoException {
                try {
                    return wrapKey(Cipher.WRAP_MODE, client.keys.getPrivate(), recipient, sessionKey);
                } catch (GeneralSecurityException e) {
                    throw new CryptoException("wrap", e);
                }
            }

            public AlgorithmIdentifier getSignatureAlgorithm() {
                return client.getSignatureAlgorithm();
            }
        });
        builder.setIssuerCertificate(clientCert);
        builder.setIncludeIssuer(true);
        builder.addRecipient(bankCert);
        builder.setCipher(contentCipher(sessionKey));
        builder.setEncryptionOid(DATA);
        builder.setRandomBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        builder.setContent(DATA, document);
        byte[] der = new ContentInfo(builder.build()).encode();

        // The bank's side: the message names the client as originator and carries its certificate.
        EnvelopedData received = ContentInfo.decode(der).getEnvelopedData();
        Certificate originator = received.getOriginatorCertificate(bankCert, Arrays.asList());
        assertEquals(new AsnInteger(5L), originator.getInfo().getSerialNumber());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, received.getEncryptedKey(bankCert));
        byte[] key = wrapKey(Cipher.UNWRAP_MODE, bank.keys.getPrivate(), originator,
                received.getEncryptedSessionKey(bankCert));
        assertArrayEquals(document, received.decrypt(contentCipher(key), new Date(), Arrays.asList(clientCert)));

        // After the originator's certificate has expired the message is refused.
        PKIXException expired = assertThrows(PKIXException.class,
                () -> received.decrypt(contentCipher(key), new Date(notAfter.getTime() + 1000L), Arrays.asList()));
        assertEquals("Issuer certificate is out of date", expired.getMessage());
    }
}
