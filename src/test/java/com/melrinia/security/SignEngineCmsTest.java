package com.melrinia.security;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SBox;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Validity;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.UsageBits;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BitString;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;

/** A document signed as CMS with a DSTU 4145 key and its certificate, checked by the program's CMS verifier. */
public class SignEngineCmsTest {

    /** A self-signed certificate of the DSTU 4145 key (the standard's first curve), valid for an hour either side of now. */
    public static Certificate certify(byte[] key, String dn, Extension... extensions) throws Exception {
        DSTU4145ECParams curve = DSTU4145ECParams.DEFAULT_STD_1;
        byte[] publicKey = PKIXUtils.swap(DstuKeyPairGenerator
                .derivePublicKey(new DSTU4145PrivateKey(curve, Utils.truncatePrivateKey(key, curve))).getCompressed());
        SubjectPublicKeyInfo info = GepardManager.getDSTU4145SubjectPublicKeyInfo(OidUA.PKI_DSTU4145_PB_LE, curve,
                SBox.sBox1, publicKey);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(OidUA.PKI_DSTU4145_PB_LE);
        Name name = new Name(new X500Principal(dn));
        Date now = new Date();
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(17L), algorithm, name,
                new Validity(new Date(now.getTime() - 3600000L), new Date(now.getTime() + 3600000L)), name, info);
        tbs.setExtensions(new Extensions(extensions));
        return Certificate.getInstance(new Certificate(tbs, GepardManager.getSignatureAdapter(key, algorithm, info)).encode());
    }

    @Test
    void documentSignedAsCmsVerifiesAndAlteredOneDoesNot() throws Exception {
        byte[] key = new byte[21];
        new Random(3).nextBytes(key);
        Certificate certificate = certify(key, "CN=Client signer, O=Client, C=UA",
                new KeyUsage(UsageBits.DIGITAL_SIGNATURE).toExtension(true));
        byte[] document = "Payment order 17, 1500.00 UAH".getBytes(StandardCharsets.UTF_8);

        byte[] cms = new SignEngine(GepardManager.getSignatureAdapter(key, certificate)).signCMS(document);

        assertTrue(SignatureVerifier.verifyCmsSignature(cms));
        int at = indexOf(cms, "1500.00".getBytes(StandardCharsets.UTF_8));
        cms[at] = '9';
        // A content that no longer matches its signed digest is refused with an exception.
        assertThrows(IllegalStateException.class, () -> SignatureVerifier.verifyCmsSignature(cms));
    }

    @Test
    void aStreamDeliveredInPartsIsSignedWhole() throws Exception {
        byte[] key = new byte[21];
        new Random(5).nextBytes(key);
        Certificate certificate = certify(key, "CN=Client signer, O=Client, C=UA",
                new KeyUsage(UsageBits.DIGITAL_SIGNATURE).toExtension(true));
        byte[] head = "Payment order 18, ".getBytes(StandardCharsets.UTF_8);
        byte[] tail = "2500.00 UAH".getBytes(StandardCharsets.UTF_8);
        byte[] document = "Payment order 18, 2500.00 UAH".getBytes(StandardCharsets.UTF_8);

        byte[] signature = new SignEngine(GepardManager.getSignatureAdapter(key, certificate))
                .sign(new SequenceInputStream(new ByteArrayInputStream(head), new ByteArrayInputStream(tail)));

        assertTrue(GepardManager.getVerifyAdapter(certificate).verify(document, PKIXUtils.swap(signature)));
    }

    @Test
    void aKeyCertifiedByACaOfAnotherAlgorithmVerifiesItsSignature() throws Exception {
        byte[] key = new byte[21];
        new Random(6).nextBytes(key);
        Certificate own = certify(key, "CN=Client signer, O=Client, C=UA",
                new KeyUsage(UsageBits.DIGITAL_SIGNATURE).toExtension(true));
        // The same DSTU 4145 key and names, issued by a CA that signs with GOST 34.310.
        AlgorithmIdentifier caAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST34310_WITH_GOST34311);
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(18L), caAlgorithm, own.getInfo().getIssuer(),
                own.getInfo().getValidity(), own.getInfo().getSubject(), own.getInfo().getSubjectPublicKeyInfo());
        Certificate certificate = new Certificate(tbs, caAlgorithm, new BitString(new byte[64], 0));
        byte[] document = "Payment order 19, 3500.00 UAH".getBytes(StandardCharsets.UTF_8);

        byte[] signature = new SignEngine(GepardManager.getSignatureAdapter(key, own)).sign(document);

        assertTrue(GepardManager.getVerifyAdapter(certificate).verify(document, PKIXUtils.swap(signature)));
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }
}
