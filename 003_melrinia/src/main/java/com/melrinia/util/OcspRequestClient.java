/*
 * Builds an OCSP request for certificates issued by one certificate authority, posts it over HTTP
 * and validates the reply. The constructor checks that the responder certificate and the optional
 * requestor certificate were signed by the issuer. It also computes the issuer name and key hashes
 * that every CertID reuses. Callers add serial numbers with checkCertificate or addRequest, call
 * setNonce when ocsp.nonce.present is true, then call generateRequest, sendRequest (or
 * setResponseBytes) and validateResponse in that order. Each step reads the fields the previous
 * one stored.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.ResponseValidateException;
import com.melrinia.security.pkix.exception.ResponseValidateException.Cause;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.ocsp.CertID;
import com.melrinia.security.pkix.ocsp.GoodStatus;
import com.melrinia.security.pkix.ocsp.OCSPResponse;
import com.melrinia.security.pkix.ocsp.OcspRequest;
import com.melrinia.security.pkix.ocsp.Requests;
import com.melrinia.security.pkix.ocsp.ResponseData;
import com.melrinia.security.pkix.ocsp.ResponseStatus;
import com.melrinia.security.pkix.ocsp.Signature2;
import com.melrinia.security.pkix.ocsp.SingleRequest;
import com.melrinia.security.pkix.ocsp.SingleResponse;
import com.melrinia.security.pkix.ocsp.TbsRequest;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateChain;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.ext.Nonce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Клиент осущствлящий разбор запроса и ответа сервера OCSP
 */
public class OcspRequestClient {

    private static final PkixLogger log = PkixLoggerFactory.getLogger(OcspRequestClient.class);

    /**
     * Read once from ocsp.nonce.present; when true, generateRequest adds the nonce extension and
     * validateResponse demands the same nonce back.
     */
    private final boolean nonceRequired;

    /**
     * Issuer of the responder, requestor and checked certificates; its subject and public key feed
     * nameHash and keyHash.
     */
    private final VerifyAdapter issuerAdapter;
    /**
     * Responder certificate; validateResponse verifies the basic response signature against it.
     */
    private final VerifyAdapter ocspAdapter;

    /**
     * Stays null when no signer is given, which makes generateRequest build an unsigned request.
     */
    private SignatureAdapter requestorSigner;

    private OcspRequest request;
    /**
     * Set only by validateResponse, either for a non-successful status or after all checks pass; a
     * failed validation leaves the earlier value in place.
     */
    private OCSPResponse response;

    /**
     * Maximum age of the response's producedAt in minutes; -1 turns the freshness check off.
     */
    private int timeout;

    /**
     * Created on the first addRequest and never cleared, so every added serial stays in later
     * generated requests.
     */
    private Requests requestBuilder;

    private AlgorithmIdentifier digestAlgorithm;
    /**
     * Digest of the encoded issuer subject name and of the issuer public key bytes, computed once
     * and shared by every CertID.
     */
    private byte[] nameHash;
    private byte[] keyHash;

    /**
     * Must be set through setNonce before generateRequest when nonceRequired is true, otherwise
     * createNonceExtension throws.
     */
    private byte[] nonce;
    /**
     * Raw reply filled by sendRequest or setResponseBytes and parsed only in validateResponse.
     */
    private byte[] responseBytes;

    /**
     * @param props           Свойства, определяющие параметры запроса на сервер
     * @param issuerAdapter   Центр сертификации
     * @param ocspAdapter     Сертификат сервиса
     * @param requestorSigner Сертификат, используемый для подписи запроса.
     *                        Может быть <code>null</code>, тогда запрос не
     *                        будет подписан.
     * @param digestAdapter   the digest adapter for <code>cert</code>
     * @throws ExtensionException
     */
    public OcspRequestClient(Properties props, VerifyAdapter issuerAdapter,
            VerifyAdapter ocspAdapter, SignatureAdapter requestorSigner, DigestAdapter digestAdapter)
            throws ExtensionException {
        // The certificate checks below need all three objects, so they are validated before
        // anything is logged or verified.
        PKIXUtils.verifyNotNull(props, issuerAdapter, ocspAdapter);
        if (!PKIXUtils.hasCerts(issuerAdapter, ocspAdapter)) {
            throw new ExtensionException("Adapter does not contain certificate");
        }
        this.issuerAdapter = issuerAdapter;
        this.ocspAdapter = ocspAdapter;

        log.debug(new LogField(LogKey.ROOT_CERT,
                issuerAdapter.getCertificate().printSerialNumber()).toString());
        log.debug(new LogField(LogKey.OCSP_CERT,
                ocspAdapter.getCertificate().printSerialNumber()).toString());

        if (requestorSigner != null) {
            log.debug(new LogField(LogKey.REQUESTOR_CERT,
                    requestorSigner.getCertificate().printSerialNumber()).toString());
            this.requestorSigner = requestorSigner;
        }
        // The responder certificate must be marked as an OCSP certificate and must be signed by
        // the issuer; a failed crypto operation becomes an ExtensionException just like a false
        // result.
        if (!ocspAdapter.getCertificate().isOCSPCertificate()) {
            throw new ExtensionException("Is not OCSP certificate");
        }
        try {
            if (!ocspAdapter.getCertificate().verify(issuerAdapter)) {
                throw new ExtensionException("Root certificate is not OCSP cert issuer");
            }
            if (requestorSigner != null) {
                if (!requestorSigner.getCertificate().verify(issuerAdapter)) {
                    throw new ExtensionException("Root certificate is not requestor cert issuer");
                }
            }
        } catch (CryptoException e) {
            throw new ExtensionException(e);
        }

        try {
            // Any failure here, including one raised by a missing digestAdapter, is wrapped in
            // ExtensionException.
            digestAlgorithm = digestAdapter.getDigestAlgorithm();

            log.debug(new LogField(LogKey.HASH_ALG, digestAlgorithm.getAlgorithm()).toString());

            Certificate cert = issuerAdapter.getCertificate();
            nameHash = digestAdapter.digest(cert.getInfo().getSubject().encode());
            keyHash = digestAdapter.digest(cert.getInfo().getSubjectPublicKeyInfo().getPublicKeyBytes());
            LogField nameHashField = new LogField(LogKey.NAME_HASH, PKIXUtils.arrayToString(nameHash));
            LogField keyHashField = new LogField(LogKey.KEY_HASH, PKIXUtils.arrayToString(keyHash));
            log.debug(LogField.formatFields(nameHashField, keyHashField));
        } catch (Exception e) {
            throw new ExtensionException(e);
        }

        // A non-numeric value makes Integer.valueOf throw NumberFormatException out of the
        // constructor; an absent or empty value gives -1.
        String timeoutStr = props.getProperty("ocsp.response.timeout");
        if ((timeoutStr != null) && !timeoutStr.isEmpty()) {
            this.timeout = Integer.valueOf(timeoutStr);

            LogField timeoutField = new LogField(LogKey.TIMEOUT_VALUE, timeout);
            log.debug(LogField.formatFields(LogField.flagTrue(LogKey.TIMEOUT_CHECK), timeoutField));
        } else {
            // по умолчанию нет контроля за временем ответа
            log.warn(LogField.flagFalse(LogKey.TIMEOUT_CHECK).toString());
            this.timeout = -1;
        }

        String nonceFlagStr = props.getProperty("ocsp.nonce.present");
        // parseBoolean yields true only for "true" in any letter case; a missing property leaves
        // the nonce off.
        this.nonceRequired = Boolean.parseBoolean(nonceFlagStr);
    }

    /**
     * Добавить проверяемый сертификат
     *
     * @throws ExtensionException
     */
    public void checkCertificate(Certificate cert) throws ExtensionException {
        LogField iSN = new LogField(LogKey.ISS_SN, issuerAdapter.getCertificate().printSerialNumber());
        LogField sSN = new LogField(LogKey.SUBJ_SN, cert.printSerialNumber());
        try {
            // A false result throws inside the try, so the catch below logs the error and rethrows
            // with the same message for both a bad signature and a verification failure.
            if (!cert.verify(issuerAdapter)) {
                throw new ExtensionException("Root certificate is not checked certificate issuer");
            }
            LogField flag = LogField.flagTrue(LogKey.SIGN_VALID);
            log.debug(LogField.formatFields(flag, iSN, sSN));
        } catch (Exception e) {
            LogField flag = LogField.flagFalse(LogKey.SIGN_VALID);
            log.error(LogField.formatFields(flag, iSN, sSN));
            throw new ExtensionException("Root certificate is not checked certificate issuer");
        }

        // The serial is added only after the issuer signature check passes.
        addRequest(cert.getInfo().getSerialNumber());
    }

    /**
     * Добавить сертификат для проверки. ПРимечание: отсутсвует проверка,
     * является ли данный сертификат дочерним по отношению к
     * <code>issuerAdapter</code>
     *
     * @param serialNumber серийный номер проверяемого сертификата
     */
    public void addRequest(AsnInteger serialNumber) {
        // Every CertID carries the same algorithm and issuer hashes; only the serial differs, and
        // the same serial added twice yields two entries.
        OctetStringValue nameHashOct = new OctetStringValue(nameHash);
        OctetStringValue keyHashOct = new OctetStringValue(keyHash);
        CertID certID = new CertID(digestAlgorithm, nameHashOct, keyHashOct, serialNumber);

        if (requestBuilder == null) {
            requestBuilder = new Requests();
        }

        requestBuilder.add(new SingleRequest(certID));

        LogField serialField = new LogField(LogKey.CERT_SN, certID.serialNumberToString());
        LogField sizeField = new LogField(LogKey.REQUESTS_SIZE, requestBuilder.size());
        log.debug(LogField.formatFields(serialField, sizeField));
    }

    /**
     * Сгенерировать запрос
     *
     * @throws ExtensionException
     */
    public void generateRequest() throws ExtensionException {
        // Without a signer the request has no requestor name and no signature; the nonce extension
        // is still added when required.
        if (requestorSigner == null) {
            TbsRequest tbsRequest = new TbsRequest(null, null, requestBuilder);
            tbsRequest.setExts(nonceRequired ? new Extensions(createNonceExtension()) : null);
            request = new OcspRequest(tbsRequest);

            // неподписанный запрос
            return;
        }

        Certificate requestorCert = requestorSigner.getCertificate();
        // The requestor is named by its subject as a directory name, matching the certificate that
        // signs the request.
        GeneralName name = new GeneralName(GeneralNameType.DIRECTORY_NAME,
                requestorCert.getInfo().getSubject());
        TbsRequest tbsRequest = new TbsRequest(null, name, requestBuilder);
        tbsRequest.setExts(nonceRequired ? new Extensions(createNonceExtension()) : null);

        // The attached chain is ordered requestor, responder, then issuer.
        CertificateChain certs = new CertificateChain();
        certs.add(requestorCert);
        certs.add(ocspAdapter.getCertificate());
        certs.add(issuerAdapter.getCertificate());

        try {
            Signature2 signature2 = new Signature2(tbsRequest, requestorSigner);
            signature2.setCerts(certs);
            // Each call replaces the previous request, building a fresh nonce extension from the
            // current nonce field.
            request = new OcspRequest(tbsRequest);
            request.setSignature(signature2);
        } catch (Exception e) {
            throw new ExtensionException("Error generating signture", e);
        }
    }

    public OcspRequest getRequest() {
        return this.request;
    }

    /**
     * Послать запрос на сервер и получить ответ
     *
     * @param urlConnection
     */
    public void sendRequest(URL urlConnection) throws ExtensionException, IOException {
        log.debug(new LogField(LogKey.OCSP_URL, urlConnection).toString());

        // generateRequest must run first; sending needs the encoded request.
        if (request == null) {
            throw new ExtensionException("Request not generated");
        }

        HttpURLConnection con = (HttpURLConnection) urlConnection.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Content-Transfer-Encoding", "binary");
        // The request is encoded twice, once for the length header and once for the body; both
        // encodings must give the same bytes for the header to match.
        con.setRequestProperty("Content-Length", String.valueOf(request.encode().length));
        con.setUseCaches(false);
        con.setDoInput(true);
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        out.write(request.encode());

        // Opening the input stream completes the POST; an HTTP error status surfaces here as an
        // IOException.
        InputStream in = con.getInputStream();

        // читать ответ целиком, а не только уже доступные байты
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        // Reads until end of stream so a reply split across several packets is kept whole, in
        // 4096-byte chunks.
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        responseBytes = buffer.toByteArray();
    }

    public byte[] getResponseBytes() {
        return PKIXUtils.copy(responseBytes);
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = PKIXUtils.copy(responseBytes);
    }

    public byte[] getNonce() {
        return PKIXUtils.copy(nonce);
    }

    public void setNonce(byte[] nonce) {
        this.nonce = PKIXUtils.copy(nonce);
    }

    /**
     * Проверка ответа (вместе с проверкой подписи ответа и
     * соответсвия времени ответа).
     *
     * @throws ResponseValidateException если проверка закончена удачно, но
     *                                   результаты отрицательные. Например, не соответсвует
     *                                   время ответа
     * @throws ExtensionException        если не удалось выполнить проверку.
     */
    public void validateResponse() throws ResponseValidateException, ExtensionException {
        // Parsing needs bytes from sendRequest or setResponseBytes; undecodable bytes are reported
        // as ExtensionException rather than a validation failure.
        if (responseBytes == null) {
            log.error(LogField.nullField(LogKey.RESPONSE_BYTES).toString());
            throw new ExtensionException("Response bytes not specified");
        }

        OCSPResponse ocspResponse = null;
        try {
            ocspResponse = OCSPResponse.parse(responseBytes);
        } catch (PKIXException e) {
            log.error(LogField.flagFalse(LogKey.DECODE_OCSP_RESPONSE).toString());
            throw new ExtensionException("Error decoding response bytes", e);
        }

        // Only a successful status goes on to signature, time, nonce and per-certificate checks;
        // any other status is stored and the method returns normally.
        if (ocspResponse.getStatus() == ResponseStatus.SUCCESSFUL) {
            log.info(new LogField(LogKey.RESPONSE_STATUS, ResponseStatus.SUCCESSFUL).toString());
        } else {
            // неуспешный статус сохраняется без дальнейших проверок
            log.info(new LogField(LogKey.RESPONSE_STATUS, ocspResponse.getStatus()).toString());
            this.response = ocspResponse;
            log.debug(LogField.flagTrue(LogKey.VALIDATE_OCSP_RESPONSE).toString());
            return;
        }

        // Only the basic response type is supported; other types fail validation with
        // UNSUPPORTED_TYPE.
        if (!ocspResponse.getResponseBytes().isBasicResponse()) {
            LogField decodeErr = LogField.flagFalse(LogKey.DECODE_OCSP_RESPONSE);
            LogField cause = new LogField(LogKey.CAUSE, Cause.UNSUPPORTED_TYPE);
            log.error(LogField.formatFields(decodeErr, cause));
            throw new ResponseValidateException(Cause.UNSUPPORTED_TYPE);
        }

        BasicOCSPResponse basic = null;
        try {
            basic = ocspResponse.getResponseBytes().getBasicResponse();
        } catch (DecodingException e) {
            log.error(LogField.flagFalse(LogKey.DECODE_OCSP_RESPONSE).toString());
            throw new ExtensionException("Error getting basic response");
        }

        boolean valid = false;
        try {
            // A verification error becomes ExtensionException, while a signature that simply does
            // not match becomes ResponseValidateException.
            valid = basic.verify(ocspAdapter);
        } catch (Exception e) {
            log.error(LogField.flagFalse(LogKey.OCSP_RESP_SIGN_VERIFY).toString());
            throw new ExtensionException("Error veriying response signture", e);
        }

        if (!valid) {
            log.warn(LogField.flagFalse(LogKey.OCSP_RESP_SIGN_VERIFY).toString());
            throw new ResponseValidateException(Cause.INVALID_REQUEST_SIGNATURE);
        }

        ResponseData tbsResponseData = basic.getTbsResponseData();

        log.debug(new LogField(LogKey.PRODUCED_AT, tbsResponseData.getProdAt().getDate()).toString());

        // The cutoff is now with milliseconds cleared, minus timeout minutes. With timeout 5 and a
        // current time of 10:07:42.900 the cutoff is 10:02:42.000, so a producedAt of 10:02:00
        // fails with TIMEOUT while 10:03:00 passes.
        if (timeout >= 0) {
            Calendar validateTime = Calendar.getInstance();
            validateTime.set(Calendar.MILLISECOND, 0);
            validateTime.add(Calendar.MINUTE, -1 * timeout);

            log.debug(new LogField(LogKey.NOT_AFTER, validateTime.getTime()).toString());

            if (validateTime.getTime().after(tbsResponseData.getProdAt().getDate())) {
                throw new ResponseValidateException(Cause.TIMEOUT);
            }
        }

        // с включённым nonce подписанный ответ должен вернуть nonce запроса
        Extensions respExts = tbsResponseData.getRespExts();
        // A response without extensions is treated as lacking a nonce.
        Extension respNonce = respExts == null ? null : respExts.findExtension(Nonce.OID);
        // The stored nonce is compared byte for byte with the extension value; when nonceRequired
        // is false a missing or different nonce is ignored.
        if (nonceRequired && (respNonce == null || !Arrays.equals(nonce, respNonce.getExtnValueBytes()))) {
            throw new ResponseValidateException(Cause.NOT_ACTUAL_RESPONSE);
        }

        GoodStatus responses = tbsResponseData.getResponses();
        Date now = new Date();
        // The first single response whose nextUpdate is already past throws with its serial and
        // date, and later entries are not checked; a missing nextUpdate only logs a warning.
        for (int i = 0; i < responses.size(); i++) {
            SingleResponse resp = (SingleResponse) responses.get(i);
            String serialNumber = resp.getCertID().serialNumberToString();

            if (resp.getNextUpdate() == null) {
                LogField actualFlag = LogField.flagFalse(LogKey.ACTUAL_CHECK_PROCESS);
                LogField serialNumberField = new LogField(LogKey.CERT_SN, serialNumber);
                log.warn(LogField.formatFields(actualFlag, serialNumberField));
            } else if (resp.getNextUpdate().getDate().before(now)) {
                throw new ResponseValidateException(serialNumber, resp.getNextUpdate().getDate());
            }
        }

        // проверено, сохранить ответ
        this.response = ocspResponse;

        log.debug(LogField.flagTrue(LogKey.VALIDATE_OCSP_RESPONSE).toString());
    }

    public OCSPResponse getResponse() {
        return response;
    }

    /**
     * Builds the nonce extension from the nonce field, marked non-critical by passing false.
     */
    private Extension createNonceExtension() throws ExtensionException {
        if (nonce == null) {
            throw new ExtensionException("Nonce does not set");
        }

        Nonce nonce2 = new Nonce(nonce);
        return nonce2.toExtension(false);
    }
}
