package com.melrinia.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.security.pkix.crypto.JdkKeyAdapter;
import com.melrinia.security.pkix.exception.ResponseValidateException;
import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.ocsp.CSType;
import com.melrinia.security.pkix.ocsp.GoodStatus;
import com.melrinia.security.pkix.ocsp.OCSPResponse;
import com.melrinia.security.pkix.ocsp.OcspRequest;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.ocsp.ResponseBytes;
import com.melrinia.security.pkix.ocsp.ResponseData;
import com.melrinia.security.pkix.ocsp.ResponseStatus;
import com.melrinia.security.pkix.ocsp.SingleResponse;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.RevokedCertificate;
import com.melrinia.security.pkix.x509.RevokedCertificates;
import com.melrinia.security.pkix.x509.TBSCertList;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Validity;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.Nonce;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DateValue;
import com.melrinia.util.OcspResponseEngine;
import com.melrinia.util.PolicyOid;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The bank's OCSP responder (the program's OcspResponseEngine behind HTTP on loopback) asked by
 * the client's OcspClient about two certificates, one of them on the CA's CRL.
 */
class OcspClientLoopbackTest {

    private static final long HOUR = 3600000L;
    private static final Date NOW = new Date();

    private static Certificate issue(JdkKeyAdapter ca, Name caName, long serial, String subject,
            JdkKeyAdapter key, Extensions exts) throws Exception {
        TBSCertificate tbs = new TBSCertificate(Version.v3, new AsnInteger(serial), ca.getSignatureAlgorithm(),
                caName, new Validity(new Date(NOW.getTime() - HOUR), new Date(NOW.getTime() + HOUR)),
                subject == null ? caName : new Name(new X500Principal(subject)), key.getPublicKey());
        tbs.setExtensions(exts);
        return new Certificate(tbs, ca);
    }

    @Test
    void clientReadsGoodAndRevokedStatusFromResponderOnLoopback() throws Exception {
        JdkKeyAdapter root = new JdkKeyAdapter();
        Name rootName = new Name(new X500Principal("CN=Bank Root CA, C=UA"));
        root.certificate = issue(root, rootName, 1L, null, root, null);
        JdkKeyAdapter responder = new JdkKeyAdapter();
        responder.certificate = issue(root, rootName, 2L, "CN=Bank OCSP, C=UA", responder,
                new Extensions(new ExtendedKeyUsage(new PolicyOid("1.3.6.1.5.5.7.3.9")).toExtension(false)));
        Certificate good = issue(root, rootName, 10L, "CN=Client A", new JdkKeyAdapter(), null);
        Certificate revoked = issue(root, rootName, 11L, "CN=Client B", new JdkKeyAdapter(), null);

        TBSCertList tbs = new TBSCertList(Version.v2, root.getSignatureAlgorithm(), rootName,
                new Time(new Date(NOW.getTime() - HOUR)));
        tbs.setNextUpdate(new Time(new Date(NOW.getTime() + HOUR)));
        RevokedCertificates list = new RevokedCertificates();
        list.add(new RevokedCertificate(new AsnInteger(11L), new Time(new Date(NOW.getTime() - HOUR / 2))));
        tbs.setRevokedCertificates(list);
        CertificateList crl = new CertificateList(tbs, root);

        String template = "<ocsptemplate><tname>bank</tname><template><basicresponse><responsedata>"
                + "<responderid type=\"byname\"/><response nextup=\"false\" crlreason=\"false\"/>"
                + "</responsedata></basicresponse></template></ocsptemplate>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));
        OcspResponseEngine engine = new OcspResponseEngine(root, responder, doc, Arrays.asList(crl), root);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ocsp", exchange -> {
            byte[] answer;
            try {
                answer = engine.buildResponse(OcspRequest.decode(exchange.getRequestBody().readAllBytes()), root)
                        .encode();
            } catch (Exception e) {
                answer = OcspResponseEngine.malformedRequestResponse().encode();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            Properties config = new Properties();
            config.setProperty("ocsp.response.timeout", "5");
            OcspClient client = new OcspClient(config, root, responder, null, root);
            client.verifyCertificate(good);
            client.verifyCertificate(revoked);
            client.buildRequest();
            client.send(new URL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ocsp"));
            client.validateResponse();

            GoodStatus answers = client.getValidatedResponse().getResponseBytes().getBasicResponse()
                    .getTbsResponseData().getResponses();
            assertEquals(2, answers.size());
            assertEquals(CSType.GOOD, ((SingleResponse) answers.get(0)).getCertStatus().getStatusType());
            assertEquals(CSType.REVOKED, ((SingleResponse) answers.get(1)).getCertStatus().getStatusType());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void responseCarryingAnotherNonceIsRefusedWhenNonceIsOn() throws Exception {
        JdkKeyAdapter root = new JdkKeyAdapter();
        Name rootName = new Name(new X500Principal("CN=Bank Root CA, C=UA"));
        root.certificate = issue(root, rootName, 1L, null, root, null);
        JdkKeyAdapter responder = new JdkKeyAdapter();
        responder.certificate = issue(root, rootName, 2L, "CN=Bank OCSP, C=UA", responder,
                new Extensions(new ExtendedKeyUsage(new PolicyOid("1.3.6.1.5.5.7.3.9")).toExtension(false)));
        Properties config = new Properties();
        config.setProperty("ocsp.nonce.present", "true");
        OcspClient client = new OcspClient(config, root, responder, null, root);
        client.setNonce(new byte[] {1, 2, 3, 4});
        client.verifyCertificate(issue(root, rootName, 10L, "CN=Client A", new JdkKeyAdapter(), null));
        client.buildRequest();

        // an earlier answer, signed by the responder, to a request with another nonce
        ResponseData data = new ResponseData(null, new ResponderID(rootName), new DateValue(NOW), new GoodStatus());
        data.setRespExts(new Extensions(new Nonce(new byte[] {5, 6, 7, 8}).toExtension(false)));
        OCSPResponse earlier = new OCSPResponse(ResponseStatus.SUCCESSFUL);
        earlier.setResponseBytes(new ResponseBytes(new BasicOCSPResponse(data, responder)));
        client.setResponseBytes(earlier.encode());
        ResponseValidateException e = assertThrows(ResponseValidateException.class, client::validateResponse);
        assertEquals(ResponseValidateException.Cause.NOT_ACTUAL_RESPONSE, e.getFailureCause());
    }
}
