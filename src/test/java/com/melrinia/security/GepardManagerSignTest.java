package com.melrinia.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SBox;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.primitive.BinaryField;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.primitive.ECBinary;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** A file key's signature (as StoredPrivateKey makes it) checked the way SignatureVerifier checks it. */
class GepardManagerSignTest {

    @Test
    void keySignsAndItsPublicKeyInfoVerifiesAfterEncoding() throws Exception {
        DSTU4145ECParams curve = DSTU4145ECParams.DEFAULT_STD_7;
        byte[] key = new byte[32];
        new Random(7).nextBytes(key);
        byte[] publicKey = PKIXUtils.swap(DstuKeyPairGenerator
                .derivePublicKey(new DSTU4145PrivateKey(curve, Utils.truncatePrivateKey(key, curve))).getCompressed());
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(GepardManager
                .getDSTU4145SubjectPublicKeyInfo(OidUA.PKI_DSTU4145_PB_LE, curve, SBox.sBox3, publicKey).encode());
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(info.getAlgorithmIdentifier().getAlgorithm());
        byte[] document = "payment order 17".getBytes(StandardCharsets.UTF_8);

        byte[] signature = PKIXUtils.swap(GepardManager.getSignatureAdapter(key, algorithm, info).sign(document));

        assertTrue(GepardManager.getVerifyAdapter(algorithm, info).verify(document, PKIXUtils.swap(signature)));
        assertFalse(GepardManager.getVerifyAdapter(algorithm, info)
                .verify("payment order 71".getBytes(StandardCharsets.UTF_8), PKIXUtils.swap(signature)));
        assertSame(SBox.sBox3, GepardManager.getGOST28147CipherParams(info.getAlgorithmIdentifier()));
    }

    @Test
    void curveGivenInFullLittleEndianReadsAsTheNamedOneAndNoDkeMeansTheDefaultTable() throws Exception {
        DSTU4145ECParams curve = DSTU4145ECParams.DEFAULT_STD_9;
        int[] f = curve.getF();
        ECBinary explicit = new ECBinary(new BinaryField(new AsnInteger(f[0]), new Asn1ChoiceValue(new AsnInteger(f[1]))),
                new AsnInteger(curve.getA()), new OctetStringValue(PKIXUtils.swap(curve.getB())),
                new AsnInteger(new BigInteger(1, curve.getN())), new OctetStringValue(PKIXUtils.swap(curve.getPc())));
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(OidUA.PKI_DSTU4145_PB_LE);
        algorithm.setParameters(new DSTU4145Params(new Asn1ChoiceValue(explicit), null));
        algorithm = AlgorithmIdentifier.getInstance(algorithm.encode());

        DSTU4145Params params = GepardManager.getDSTU4145Params(algorithm);
        assertEquals(curve, GepardManager.getDSTU4145EcParams(algorithm.getAlgorithm(), params));
        assertSame(SBox.sBox8, GepardManager.getGOST28147CipherParams(params));
    }
}
