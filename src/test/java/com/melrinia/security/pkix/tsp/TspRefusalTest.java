package com.melrinia.security.pkix.tsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.GepardManager;
import com.melrinia.security.SignEngineCmsTest;
import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.UsageBits;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TspResponder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The time-stamp authority grants a client's encoded request with an accepted imprint algorithm
 * and refuses one whose imprint algorithm it does not accept; the refusal (status and failure
 * bits) reads back through both response parsers of the tsp package.
 */
class TspRefusalTest {

    @Test
    void encodedClientRequestWithGost3411ImprintIsGrantedAndItsTokenVerifies() throws Exception {
        // The TSA's DSTU 4145 key and its certificate for time-stamping.
        byte[] key = new byte[21];
        new Random(5).nextBytes(key);
        Certificate certificate = SignEngineCmsTest.certify(key, "CN=Bank TSA, O=Bank, C=UA",
                new KeyUsage(UsageBits.DIGITAL_SIGNATURE).toExtension(true),
                new ExtendedKeyUsage(new PolicyOid("1.3.6.1.5.5.7.3.8")).toExtension(true));
        DigestAdapter digest = GepardManager.getDefaultGOST3411DigestAdapter();
        TspResponder tsa = new TspResponder(Collections.singletonMap(digest, GepardManager.getSignatureAdapter(key, certificate)),
                Collections.singletonList(new AlgorithmIdentifier(OidUA.PKI_GOST3411)));

        // The client's request, as it travels: the document's GOST 34.311 imprint, a nonce, the
        // TSA certificate asked for; encoded, then decoded on the TSA's side.
        TimeStampReq request = new TimeStampReq(new MessageImprint(new AlgorithmIdentifier(OidUA.PKI_GOST3411),
                new OctetStringValue(digest.digest("Payment order 17".getBytes(StandardCharsets.UTF_8)))));
        request.generateNonce();
        request.setCertReq(true);
        byte[] der = tsa.respond(TimeStampReq.decode(request.encode()), new AsnInteger(6L)).encode();

        TimeStampResp read = (TimeStampResp) BerUtil.decode(TimeStampResp.PARSER, der);
        assertEquals(PKIStatus.GRANTED_WITH_MODS, read.getStatus().getStatus());
        assertTrue(SignatureVerifier.verifyCmsSignature(read.getTimeStampToken().encode()));
    }

    @Test
    void unacceptedImprintAlgorithmIsRefusedWithBadAlg() throws Exception {
        AlgorithmIdentifier accepted = new AlgorithmIdentifier("1.2.804.2.1.1.1.1.2.1");
        TimeStampReq request = new TimeStampReq(new MessageImprint(
                new AlgorithmIdentifier("2.16.840.1.101.3.4.2.1"), new OctetStringValue(new byte[32])));
        List<AlgorithmIdentifier> algorithms = Collections.singletonList(accepted);

        byte[] der = new TspResponder(Collections.emptyMap(), algorithms).respond(request, new AsnInteger(5L)).encode();

        for (TimeStampResp read : new TimeStampResp[] {
                (TimeStampResp) BerUtil.decode(TimeStampResp.PARSER, der),
                (TimeStampResp) BerUtil.decode(new TimeStampRespDecoder(), der)}) {
            assertEquals(PKIStatus.REJECTION, read.getStatus().getStatus());
            assertTrue(read.getStatus().getFailInfo().isSet(PKIFailureKey.BAD_ALG));
            assertFalse(read.getStatus().getFailInfo().isSet(PKIFailureKey.BAD_REQUEST));
            assertNull(read.getTimeStampToken());
        }
    }

    @Test
    void accuracyInMillisIsTaggedAndReadsBackAsMillis() throws Exception {
        Accuracy accuracy = new Accuracy();
        accuracy.setMillis(new AsnInteger(500L));

        // Accuracy ::= SEQUENCE { seconds INTEGER OPTIONAL, millis [0] INTEGER OPTIONAL, ... }
        byte[] der = accuracy.encode();
        assertEquals("3004800201f4", new BigInteger(1, der).toString(16));

        Accuracy read = (Accuracy) BerUtil.decode(Accuracy.PARSER, der);
        assertNull(read.getSeconds());
        assertEquals(500, read.getMillis().intValue());
    }
}
