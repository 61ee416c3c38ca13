package com.melrinia.security.pkix.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.exception.ResponseValidateException;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Validity;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.Nonce;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DateValue;
import com.melrinia.util.OcspRequestClient;
import com.melrinia.util.PolicyOid;

import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * An OCSP request for a client certificate and the CA's signed answer, each encoded and read back
 * through the program's OCSP classes.
 */
class OcspExchangeTest {

    private static final Date NOW = new Date(1700000000000L);

    private static Certificate issue(JdkKeyAdapter ca, Name issuer, long serial, Name subject, JdkKeyAdapter key)
            throws Exception {
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(serial), ca.getSignatureAlgorithm(),
                issuer, new Validity(new Date(NOW.getTime() - 86400000L), new Date(NOW.getTime() + 86400000L)),
                subject, key.getPublicKey());
        return new Certificate(tbs, ca);
    }

    @Test
    void revokedStatusTravelsFromRequestToSignedResponse() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        Name caName = new Name(new X500Principal("CN=Bank CA, C=UA"));
        Certificate caCert = issue(ca, caName, 1L, caName, ca);
        Certificate client = issue(ca, caName, 77L, new Name(new X500Principal("CN=Client")), new JdkKeyAdapter());

        OcspRequest request = new OcspRequest(new TbsRequest(Version.v1, null,
                new Requests(new SingleRequest[] {new SingleRequest(new CertID(ca, caCert, client))})));
        CertID asked = OcspRequest.decode(request.encode()).getTbsReq().getReqList().getRequests()[0].getCertId();
        assertEquals(new AsnInteger(77L), asked.getSerialNumber());

        RevokedInfo revoked = new RevokedInfo(new DateValue(new Date(NOW.getTime() - 3600000L)));
        revoked.setReason(CRLReasonKey.KEY_COMPROMISE);
        GoodStatus answers = new GoodStatus();
        answers.add(new SingleResponse(asked, new CertStatus(CSType.REVOKED, revoked), new DateValue(NOW)));
        OCSPResponse response = new OCSPResponse(ResponseStatus.SUCCESSFUL);
        response.setResponseBytes(new ResponseBytes(new BasicOCSPResponse(
                new ResponseData(Version.v1, new ResponderID(caName), new DateValue(NOW), answers), ca)));

        OCSPResponse parsed = OCSPResponse.parse(response.encode());
        assertEquals(ResponseStatus.SUCCESSFUL, parsed.getStatus());
        assertTrue(parsed.getResponseBytes().isBasicResponse());
        BasicOCSPResponse basic = parsed.getResponseBytes().getBasicResponse();
        assertTrue(basic.verify(ca));
        assertFalse(basic.verify(new JdkKeyAdapter()));
        SingleResponse single = (SingleResponse) basic.getTbsResponseData().getResponses().get(0);
        assertEquals(new AsnInteger(77L), single.getCertID().getSerialNumber());
        assertEquals(CSType.REVOKED, single.getCertStatus().getStatusType());
        assertEquals(CRLReasonKey.KEY_COMPROMISE, single.getCertStatus().getStatusValue().getReason());
    }

    @Test
    void signedRequestWithNonceReadsBack() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        Name caName = new Name(new X500Principal("CN=Bank CA, C=UA"));
        Certificate caCert = issue(ca, caName, 1L, caName, ca);
        Certificate client = issue(ca, caName, 77L, new Name(new X500Principal("CN=Client")), new JdkKeyAdapter());
        byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8};

        // As OcspRequestClient.generateRequest builds a signed request: requestor name, nonce, signature.
        TbsRequest tbs = new TbsRequest(null, new GeneralName(GeneralNameType.DIRECTORY_NAME, caName),
                new Requests(new SingleRequest[] {new SingleRequest(new CertID(ca, caCert, client))}));
        tbs.setExts(new Extensions(new Nonce(nonce).toExtension(false)));
        OcspRequest request = new OcspRequest(tbs);
        request.setSignature(new Signature2(tbs, ca));

        OcspRequest read = OcspRequest.decode(request.encode());
        assertTrue(read.hasSignature());
        assertTrue(read.getSignature().verifySignature(read.getTbsReq(), ca));
        assertTrue(read.getTbsReq().hasReqName());
        assertArrayEquals(nonce, new Nonce(read.getNonceExtension()).getNonce());
    }

    @Test
    void clientRefusesSignedAnswerCarryingAnotherNonce() throws Exception {
        JdkKeyAdapter ca = new JdkKeyAdapter();
        Name caName = new Name(new X500Principal("CN=Bank CA, C=UA"));
        ca.certificate = issue(ca, caName, 1L, caName, ca);
        JdkKeyAdapter responder = new JdkKeyAdapter();
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(2L), ca.getSignatureAlgorithm(), caName,
                new Validity(new Date(NOW.getTime() - 86400000L), new Date(System.currentTimeMillis() + 86400000L)),
                new Name(new X500Principal("CN=Bank OCSP")), responder.getPublicKey());
        tbs.setExtensions(new Extensions(new ExtendedKeyUsage(new PolicyOid("1.3.6.1.5.5.7.3.9")).toExtension(false)));
        responder.certificate = new Certificate(tbs, ca);
        Properties props = new Properties();
        props.setProperty("ocsp.nonce.present", "true");
        OcspRequestClient client = new OcspRequestClient(props, ca, responder, null, ca);
        client.setNonce(new byte[] {1, 2, 3, 4});
        client.addRequest(new AsnInteger(77L));
        client.generateRequest();

        // an earlier answer, signed by the responder, to a request with another nonce
        ResponseData data = new ResponseData(null, new ResponderID(caName), new DateValue(new Date()), new GoodStatus());
        data.setRespExts(new Extensions(new Nonce(new byte[] {5, 6, 7, 8}).toExtension(false)));
        OCSPResponse earlier = new OCSPResponse(ResponseStatus.SUCCESSFUL);
        earlier.setResponseBytes(new ResponseBytes(new BasicOCSPResponse(data, responder)));
        client.setResponseBytes(earlier.encode());
        ResponseValidateException e = assertThrows(ResponseValidateException.class, client::validateResponse);
        assertEquals(ResponseValidateException.Cause.NOT_ACTUAL_RESPONSE, e.getFailureCause());
    }
}
