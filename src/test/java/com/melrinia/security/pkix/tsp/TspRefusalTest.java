package com.melrinia.security.pkix.tsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TspResponder;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The time-stamp authority refuses a request whose imprint algorithm it does not accept; the
 * refusal (status and failure bits) reads back through both response parsers of the tsp package.
 */
class TspRefusalTest {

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
}
