package com.melrinia.util;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.AsnDecodingException;
import com.melrinia.security.pkix.exception.CertificateProcessException;
import com.melrinia.security.pkix.exception.CrlException;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.ocsp.CSType;
import com.melrinia.security.pkix.ocsp.CertID;
import com.melrinia.security.pkix.ocsp.CertStatus;
import com.melrinia.security.pkix.ocsp.GoodStatus;
import com.melrinia.security.pkix.ocsp.OCSPResponse;
import com.melrinia.security.pkix.ocsp.OcspRequest;
import com.melrinia.security.pkix.ocsp.Requests;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.ocsp.ResponseBytes;
import com.melrinia.security.pkix.ocsp.ResponseData;
import com.melrinia.security.pkix.ocsp.ResponseStatus;
import com.melrinia.security.pkix.ocsp.RevokedInfo;
import com.melrinia.security.pkix.ocsp.SingleRequest;
import com.melrinia.security.pkix.ocsp.SingleResponse;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateChain;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.RevokedCertificate;
import com.melrinia.security.pkix.x509.ext.AbstractExtension;
import com.melrinia.security.pkix.x509.ext.CRLReason;
import com.melrinia.security.pkix.x509.ext.CertificateIssuer;
import com.melrinia.security.pkix.x509.ext.CrlID;
import com.melrinia.security.pkix.x509.ext.HoldInstructionCode;
import com.melrinia.security.pkix.x509.ext.InvalidityDate;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.melrinia.security.pkix.log.LogField.flagFalse;
import static com.melrinia.security.pkix.log.LogField.flagTrue;
import static com.melrinia.security.pkix.log.LogField.formatFields;
import static com.melrinia.security.pkix.log.LogField.nullField;
import static com.melrinia.security.pkix.log.LogKey.*;
import static com.melrinia.security.pkix.utils.PKIXUtils.arrayToString;

/**
 * С помощью этого класса можно создавать ответы OCSP.
 * OCSP Responder использует CRL и шаблон для создания ответа.
 * <br/>
 * Пример:
 * <pre>
 * OcspResponseEngine engine = new OcspResponseEngine(rootAdapter, signAdapter, template, crls, digester);
 * engine.setCrls(crls);
 *
 * OCSPResponse resp = engine.buildResponse(req, rootAdapter);
 * </pre>
 *
 */
public class OcspResponseEngine {
    /**
     * Set only by parseTemplate from the ocsptemplate/tname element; the constructor always calls
     * parseTemplate, so after construction this holds the template name, or an empty string if the
     * element is missing.
     */
    private String templateName;
    private boolean nextUpdateRequired;
    private boolean crlReasonRequired;
    /**
     * Raw list of CertificateList; it is only ever assigned by checkCrls after every element's
     * signature has been checked against the root adapter, and it is never null or empty
     * afterwards.
     */
    private List crls;

    private VerifyAdapter rootAdapter;
    private SignatureAdapter ocspAdapter;
    /**
     * Issuer name hash and key hash of the root certificate, both made with the constructor's
     * digester; each CertID in a request must match them byte for byte, so a request hashed with a
     * different algorithm is rejected as malformed.
     */
    private byte[] issuerNameHash;
    private byte[] issuerKeyHash;

    /**
     * A single XPath instance is shared by all methods; XPath objects are not thread-safe, so
     * concurrent calls to buildResponse must not share one engine without outside locking.
     */
    private final XPath xpath = PKIXUtils.getXPath();
    private ResponderID responderId;
    /**
     * Extensions element of the template's response node, or null if the template has none; when
     * null, no singleExtensions are built.
     */
    private Node responseExtensions;

    /**
     * Признак необходимости подписи запроса.
     */
    private boolean signatureRequired;
    /**
     * CRL, в которой найден отозванный сертификат текущего запроса.
     */
    private CertificateList currentCrl;

    /**
     * Log lines are built from LogField keys, so the keys also identify which check failed.
     */
    private static final PkixLogger LOG = PkixLoggerFactory.getLogger(OcspResponseEngine.class);

    /**
     * Конструктор.
     *
     * @param rootAdapter адаптер корневого сертификата.
     * @param ocspAdapter адаптер сертификата для подписи ответов OCSP.
     * @param template    шаблон ответов OCSP.
     * @param crls        список CRL, на основании которых строятся ответы OCSP.
     * @param digester    адаптер для подсчета хэшей.
     * @throws com.melrinia.security.pkix.exception.ExtensionException если один из аргументов равен null,
     *                                       если адаптер корневого сертификата не содержит сертификата,
     *                                       если адаптер для подписи ответов OCSP не содержит сертификата,
     *                                       если сертификат OCSP не подписан корневым сертификатом,
     *                                       если сертификат OCSP не предназначен для подписи ответов OCSP,
     *                                       если список CRL пуст или подпись CRL неверна,
     *                                       если не удалось вычислить хэши корневого сертификата,
     *                                       если не удалось разобрать шаблон,
     *                                       если не удалось сформировать идентификатор сервера OCSP.
     */
    public OcspResponseEngine(VerifyAdapter rootAdapter, SignatureAdapter ocspAdapter, Document template,
                              List crls, DigestAdapter digester) throws ExtensionException {

        // Проверка наличия необходимых аргументов
        if(rootAdapter == null) {
            LOG.error(nullField(ROOT_ADAPTER).toString());
            throw new ExtensionException("Root adapter is null");
        }
        if(ocspAdapter == null) {
            LOG.error(nullField(OCSP_ADAPTER).toString());
            throw new ExtensionException("OCSP adapter is null");
        }

        // Проверка наличия сертификата корневого сертификата в адаптере
        if(!rootAdapter.hasCertificate()) {
            LOG.error(flagFalse(ROOT_CERT_PRESENT).toString());
            throw new ExtensionException("Root adapter does not contain certificate");
        }
        // The root adapter is stored before the remaining checks; if a later check throws, the
        // object is never returned, so the partial state does not escape.
        this.rootAdapter = rootAdapter;

        // Проверка наличия сертификата ответов в адаптере
        if(!ocspAdapter.hasCertificate()) {
            LOG.error(flagFalse(OCSP_CERT_PRESENT).toString());
            throw new ExtensionException("OCSP adapter does not contain certificate");
        }

        // Проверка того, что сертификат ответов подписан корневым
        try {
            // The responder certificate must be issued by the root, because the response chain
            // always lists the responder certificate followed by the root certificate.
            if(!ocspAdapter.getCertificate().verify(rootAdapter)) {
                LOG.error(flagFalse(OCSP_CERT_SIGN_VERIFY).toString());
                throw new ExtensionException("Invalid OCSP cert sign");
            }
        } catch(CryptoException exc) {
            LOG.error(flagFalse(OCSP_CERT_SIGN_VERIFY).toString(), exc);
            throw new ExtensionException(exc);
        }

        // Проверка того, что сертификат ответов используется для подписи ответов OCSP
        if(!ocspAdapter.getCertificate().isOCSPCertificate()) {
            LOG.error(flagFalse(OCSP_CERT_USAGE).toString());
            throw new ExtensionException("OCSP certificate is not for OCSP signing");
        }
        this.ocspAdapter = ocspAdapter;

        // Проверка соответствия CRL корневому сертификату
        checkCrls(crls, rootAdapter);
        LOG.debug(flagTrue(VERIFY_INPUT_DATA).toString());

        Certificate rootCert = rootAdapter.getCertificate();
        if(digester == null) {
            LOG.error(nullField(DIGESTER).toString());
            throw new ExtensionException("Digest adapter is null");
        }
        try {
            // The issuer identifier is the hash of the encoded subject name and the hash of the
            // public key bytes of the root certificate. It is computed once here and compared
            // against every CertID.
            byte[] issNameBytes = rootCert.getInfo().getSubject().encode();
            byte[] pubKeyBytes = rootCert.getInfo().getSubjectPublicKeyInfo().getPublicKeyBytes();
            issuerNameHash = digester.digest(issNameBytes);
            issuerKeyHash = digester.digest(pubKeyBytes);
        } catch(RuntimeException exc) {
            LOG.error(flagFalse(GENERATE_ISSUER_IDENTIFIER).toString(), exc);
            throw new ExtensionException(exc);
        }

        LOG.debug(flagTrue(GENERATE_ISSUER_IDENTIFIER).toString());

        // parseTemplate also sets templateName, the nextup and crlreason flags and
        // responseExtensions. Its result is the responderid node, which may be null if the
        // template lacks it.
        Node respIdNode = parseTemplate(template);

        // Генерация ResponderID
        try {
            // "keyhash" is matched exactly. Any other value, including an empty one from a missing
            // attribute, selects byName; a value that does not end in "name" only produces a
            // warning.
            String respIdType = xpath.evaluate("./@type", respIdNode);
            if("keyhash".equals(respIdType)) {
                byte[] pubKeyBytes = this.ocspAdapter.getCertificate().getInfo().getSubjectPublicKeyInfo().getPublicKeyBytes();
                byte[] pubKeyHash = digester.digest(pubKeyBytes);
                responderId = new ResponderID(new OctetStringValue(pubKeyHash));
            } else {
                if(!respIdType.endsWith("name")) {
                    LOG.warn(new LogField(RESPONDER_ID, respIdType).toString());
                }
                responderId = new ResponderID(this.ocspAdapter.getCertificate().getInfo().getSubject());
            }
        } catch(Exception exc) {
            LOG.error(flagFalse(GEN_RESPONSER_ID).toString());
            throw new ExtensionException(exc);
        }
        LOG.debug(flagTrue(GEN_RESPONSER_ID).toString());

        LOG.debug(flagTrue(INIT_OCSP_RESPONSE_ENGINE).toString());
    }

    /**
     * @return true, если для ответа требуется подпись запроса; в противном случае false.
     */
    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    /**
     * @return имя шаблона OCSP.
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * Устанавливает признак необходимости подписи запроса для ответа.
     *
     * @param signatureRequired true, если ответ будет создаваться только в том случае,
     *                          когда запрос подписан; в противном случае false.
     */
    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    /**
     * Устанавливает список CRL.
     *
     * @param crls список CRL, на основании которых строятся ответы OCSP.
     * @throws com.melrinia.security.pkix.exception.ExtensionException если список CRL равен null или пуст,
     *                              если список CRL не соответствует корневому сертификату.
     */
    public void setCrls(List crls) throws ExtensionException {
        // Проверка соответствия CRL корневому сертификату
        checkCrls(crls, rootAdapter);
        LOG.debug(flagTrue(SET_CRLS).toString());
    }

    /**
     * Создает ответ OCSP по запросу.
     *
     * @param req OCSP запрос.
     * @param root адаптер корневого сертификата.
     * @return ответ OCSP.
     */
    public OCSPResponse buildResponse(OcspRequest req, VerifyAdapter root) {
        // Stays null on every failure path, so error responses carry a status and no
        // responseBytes.
        ResponseBytes respBytes = null;
        ResponseStatus respStatus;
        try {
            respBytes = createSignedResponse(req, root);
            respStatus = ResponseStatus.SUCCESSFUL;
        } catch(CertificateProcessException exc) {
            respStatus = ResponseStatus.MALFORMED_REQUEST;
        } catch(CrlException exc) {
            respStatus = ResponseStatus.INTERNAL_ERROR;
        } catch(AsnDecodingException exc) {
            respStatus = ResponseStatus.SIG_REQUIRED;
        }
        LOG.info(new LogField(RESPONSE_STATUS, respStatus).toString());
        OCSPResponse resp = new OCSPResponse(respStatus);
        resp.setResponseBytes(respBytes);
        LOG.debug(flagTrue(GEN_OCSP_RESPONSE).toString());
        return resp;
    }

    /**
     * @return OCSP ответ со статусом malformedRequest.
     */
    public static OCSPResponse malformedRequestResponse() {
        return new OCSPResponse(ResponseStatus.MALFORMED_REQUEST);
    }

    /**
     * @return OCSP ответ со статусом internalError.
     */
    public static OCSPResponse internalErrorResponse() {
        return new OCSPResponse(ResponseStatus.INTERNAL_ERROR);
    }

    /**
     * @return OCSP ответ со статусом tryLater.
     */
    public static OCSPResponse tryLaterResponse() {
        return new OCSPResponse(ResponseStatus.TRY_LATER);
    }

    /**
     * @return OCSP ответ со статусом unauthorized.
     */
    public static OCSPResponse unauthorizedResponse() {
        return new OCSPResponse(ResponseStatus.UNAUTHORIZED);
    }

    /**
     * Создает подписанный ответ OCSP.
     *
     * @param req OCSP запрос.
     * @param root адаптер корневого сертификата.
     * @return подписанный ответ OCSP.
     * @throws com.melrinia.security.pkix.exception.CertificateProcessException если в подписанном запросе не указано имя отправителя,
     *                                           если идентификатор сертификата в запросе не соответствует корневому сертификату.
     * @throws com.melrinia.security.pkix.exception.CrlException              если не удалось проверить подпись запроса,
     *                                           если в CRL отсутствует обязательная причина отзыва,
     *                                           если отсутствует обязательная дата nextUpdate,
     *                                           если не удалось сформировать расширения,
     *                                           если невозможно подписать основную структуру ответа OCSP.
     * @throws AsnDecodingException           если подпись запроса требуется, но отсутствует.
     */
    private ResponseBytes createSignedResponse(OcspRequest req, VerifyAdapter root)
            throws AsnDecodingException, CertificateProcessException, CrlException {

        LOG.debug(new LogField(SIG_REQUIRED, signatureRequired).toString());
        // Если требуется подпись запроса, производится ее верификация
        if(signatureRequired) {
            // Если подпись в запросе отсутствует, генерируется исключение
            if(!req.hasSignature()) {
                LOG.warn(flagFalse(SIG_PRESENT).toString());
                // AsnDecodingException here only signals a missing signature; buildResponse turns
                // it into sigRequired.
                throw new AsnDecodingException();
            }

            // Проверка на наличие имени отправителя
            if(!req.getTbsReq().hasReqName()) {
                LogField sigPresent = flagTrue(SIG_PRESENT);
                LogField reqNamePresent = flagFalse(REQ_NAME_PRESENT);
                LOG.warn(formatFields(sigPresent, reqNamePresent));
                throw new CertificateProcessException();
            }

            // Проверка подписи запроса
            try {
                // The CertificateProcessException thrown inside this try is caught by the catch
                // below, so a signature that fails to verify is reported as CrlException, which
                // means internalError, not malformedRequest.
                if(!req.getSignature().verifySignature(req.getTbsReq(), root)) {
                    LOG.warn(flagFalse(OCSP_REQ_SIGN_VERIFY).toString());
                    throw new CertificateProcessException();
                }
            } catch(Exception exc) {
                LOG.error(flagFalse(OCSP_REQ_SIGN_VERIFY).toString());
                throw new CrlException(exc);
            }
        }
        LOG.debug(flagTrue(VALIDATE_OCSP_REQUEST).toString());


        // Every SingleRequest must pass; the first CertID whose issuer hashes do not match aborts
        // the whole response.
        Requests requests = req.getTbsReq().getReqList();

        // Генерация данных сертификатов
        GoodStatus responses = new GoodStatus();
        for(int i = 0; i < requests.size(); i++) {
            SingleRequest sr = (SingleRequest) requests.get(i);
            LOG.debug(new LogField(REQUEST, sr).toString());
            if(sr.hasExts()) {
                LOG.warn("Engine does not support singleRequestExtensions!!!");
            }
            CertID certId = sr.getCertId();

            String certSerial = arrayToString(certId.getSerialNumber().toByteArray());
            LogField serialField = new LogField(CERT_SN, certSerial);

            // Проверка хеша имени издателя
            byte[] idIssNameHash = certId.getIssNameHash().getBytes();
            if(!Arrays.equals(issuerNameHash, idIssNameHash)) {
                LOG.warn(formatFields(flagFalse(VALIDATE_CERT_ID), serialField));
                LogField rootIssNameField = new LogField(ROOT_NAME_HASH, arrayToString(issuerNameHash));
                LogField idIssNameField = new LogField(ID_NAME_HASH, arrayToString(idIssNameHash));
                LOG.debug(formatFields(rootIssNameField, idIssNameField));
                throw new CertificateProcessException();
            }
            // Проверка хеша ключа подписи
            byte[] idIssPKHash = certId.getIssPKHash().getBytes();
            if(!Arrays.equals(issuerKeyHash, idIssPKHash)) {
                LOG.warn(formatFields(flagFalse(VALIDATE_CERT_ID), serialField));
                LogField rootIssKeyField = new LogField(ROOT_KEY_HASH, arrayToString(issuerKeyHash));
                LogField idIssKeyField = new LogField(ID_KEY_HASH, arrayToString(idIssPKHash));
                LOG.debug(formatFields(rootIssKeyField, idIssKeyField));
                throw new CertificateProcessException();
            }
            LOG.debug(formatFields(flagTrue(VALIDATE_CERT_ID), serialField));

            AsnInteger serialNumber = certId.getSerialNumber();
            RevokedCertificate revokedCertificate = null;
            // Reset for each request, because buildSingleExtension reads currentCrl to build CrlID
            // for this serial only.
            currentCrl = null;
            // Обход всех CRL
            for(Iterator it = crls.iterator(); it.hasNext();) {
                CertificateList crl = (CertificateList) it.next();
                // Поиск серийного номера в текущем списке
                RevokedCertificate possibleRevoked = crl.getRevokedCertificate(serialNumber);
                // A serial found in several CRLs takes its entry from the CRL with the latest
                // thisUpdate. If the dates are equal, the first one found in list order wins.
                if(possibleRevoked != null)
                    if(revokedCertificate == null) {
                        revokedCertificate = possibleRevoked;
                        currentCrl = crl;
                    } else {
                        // Если серийный номер найден в нескольких CRL,
                        // выбирается CRL с более поздней датой thisUpdate
                        Date currentNumber = currentCrl.getTbsCertList().getThisUpdate().getDate();
                        Date possibleNumber = crl.getTbsCertList().getThisUpdate().getDate();
                        if(possibleNumber.after(currentNumber)) {
                            revokedCertificate = possibleRevoked;
                            currentCrl = crl;
                        }
                    }
            }
            LOG.debug(new LogField(REV_CERT, revokedCertificate).toString());
            CertStatus certStatus;
            if(revokedCertificate == null) {
                // A serial listed in no CRL is reported as good; unknown is never produced.
                certStatus = new CertStatus(CSType.GOOD, null);
            } else {
                CRLReason crlReason = revokedCertificate.getReasonCodeExtension();
                // Если в шаблоне указано crlreason=true, причина отзыва обязательна
                if(crlReasonRequired && (crlReason == null)) {
                    LOG.error(nullField(REVOCATION_REASON).toString());
                    throw new CrlException();
                }
                Time time = revokedCertificate.getRevocationDate();
                // Формирование даты отзыва
                DateValue revTime = new DateValue(time.getDate());
                // Формирование информации об отзыве
                RevokedInfo revInfo = new RevokedInfo(revTime);
                if(crlReason != null) {
                    revInfo.setReason(crlReason.getReason());
                }
                certStatus = new CertStatus(CSType.REVOKED, revInfo);
            }

            // The value is the same for every request, since it depends only on the CRL list and
            // the current time.
            DateValue nextUpdate = computeNextUpdate();
            // Если в шаблоне указано nextup=true, дата nextUpdate обязательна
            if(nextUpdateRequired && (nextUpdate == null)) {
                LOG.error(nullField(NEXT_UPDATE).toString());
                throw new CrlException();
            }

            Extensions extensions = buildSingleExtensions(revokedCertificate);
            LogField certField = new LogField(CERT_SN, certId.serialNumberToString());
            LogField statusField = new LogField(STATUS, certStatus.getStatusType());
            LOG.info(formatFields(certField, statusField));
            // thisUpdate is the latest thisUpdate across all CRLs, not the one from currentCrl.
            SingleResponse singleResponse = new SingleResponse(certId, certStatus, getLatestThisUpdate());
            singleResponse.setNextUpdate(nextUpdate);
            singleResponse.setExtensions(extensions);
            LOG.debug(flagTrue(GEN_SINGLE_RESPONSE).toString());
            responses.add(singleResponse);
        }
        LOG.debug(flagTrue(PROCESS_REQUESTS).toString());

        // Создание расширений ответа
        Extension nonce = req.getNonceExtension();
        // Only the request nonce is echoed; the template response extensions are used only for
        // singleExtensions.
        Extensions extensions = nonce == null ? null : new Extensions(nonce);

        DateValue producedAt = new DateValue(new Date());
        // The first argument is passed as null.
        ResponseData responseData = new ResponseData(null, responderId, producedAt, responses);
        responseData.setRespExts(extensions);
        try {
            // Signing happens in the BasicOCSPResponse constructor with the responder key; a
            // CryptoException becomes CrlException, which means internalError.
            BasicOCSPResponse basicResponse = new BasicOCSPResponse(responseData, ocspAdapter);
            CertificateChain chain = new CertificateChain();
            chain.add(ocspAdapter.getCertificate());
            chain.add(rootAdapter.getCertificate());

            basicResponse.setCerts(chain);
            return new ResponseBytes(basicResponse);
        } catch(CryptoException exc) {
            LOG.error(flagFalse(SIGN_OCSP_RESPONSE).toString(), exc);
            throw new CrlException(exc);
        }
    }

    /**
     * Проверяет список CRL и инициализирует поле crls.
     *
     * @param crls список CRL.
     * @param root адаптер корневого сертификата.
     * @throws com.melrinia.security.pkix.exception.ExtensionException если список CRL равен null или пуст,
     *                              если список CRL не соответствует корневому сертификату.
     */
    private void checkCrls(List crls, VerifyAdapter root) throws ExtensionException {
        if(crls == null) {
            LOG.error(nullField(CRLS).toString());
            throw new ExtensionException("CRL list is null");
        }

        // Проверка на пустоту
        if(crls.isEmpty()) {
            LOG.error(new LogField(CRL_COUNT, 0).toString());
            throw new ExtensionException("CRL not specified");
        }

        // Проверка соответствия CRL корневому сертификату
        for(int i = 0; i < crls.size(); i++) {
            try {
                CertificateList crl = (CertificateList) crls.get(i);
                if(!crl.verifySignature(root)) {
                    LOG.error(flagFalse(CRL_SIGN_VERIFY).toString());
                    throw new ExtensionException("CRL invalid sign");
                }
            } catch(Exception exc) {
                LOG.error(flagFalse(CRL_SIGN_VERIFY).toString(), exc);
                throw new ExtensionException(exc);
            }
        }
        this.crls = crls;
        LOG.debug(flagTrue(CRL_SIGN_VERIFY).toString());
    }


    /**
     * Парсит шаблон.
     *
     * @param template шаблон ответов OCSP.
     * @return узел шаблона с идентификатором сервера OCSP.
     * @throws com.melrinia.security.pkix.exception.ExtensionException если шаблон равен null,
     *                              если не удалось прочитать значения из шаблона.
     */
    private Node parseTemplate(Document template) throws ExtensionException {

        // Проверка на отсутствие шаблона
        if(template == null) {
            LOG.error(nullField(TEMPLATE).toString());
            throw new ExtensionException("Template is null");
        }
        Node respId;
        try {
            // Получение имя шаблона
            templateName = xpath.evaluate("ocsptemplate/tname", template);

            // Boolean.parseBoolean accepts only "true", ignoring case; any other text, or an empty
            // result, gives false.
            String nextUpdateStr = xpath.evaluate("ocsptemplate/template/basicresponse/responsedata/response/@nextup",
                    template);
            nextUpdateRequired = Boolean.parseBoolean(nextUpdateStr);

            String crlReasonStr = xpath.evaluate("ocsptemplate/template/basicresponse/responsedata/response/@crlreason", 
                    template);
            crlReasonRequired = Boolean.parseBoolean(crlReasonStr);

            // Получение расширений ответа
            responseExtensions = (Node) xpath.evaluate("ocsptemplate/template/basicresponse/responsedata/response/extensions",
                    template, XPathConstants.NODE);

            // Содержимое responderID запроса
            respId = (Node) xpath.evaluate("ocsptemplate/template/basicresponse/responsedata/responderid",
                    template, XPathConstants.NODE);
        } catch(XPathExpressionException exc) {
            LOG.error(flagFalse(PARSE_TEMPLATE).toString());
            throw new ExtensionException(exc);
        }
        LOG.debug(flagTrue(PARSE_TEMPLATE).toString());
        return respId;
    }

    /**
     * @return самое позднее значение thisUpdate.
     */
    private DateValue getLatestThisUpdate() {
        Date latestThisUpdate = null;
        for(Iterator it = crls.iterator(); it.hasNext();) {
            CertificateList crl = (CertificateList) it.next();
            // Seeded from the first CRL; each later CRL replaces it only if strictly later. With a
            // single CRL, that CRL's thisUpdate is returned.
            if(latestThisUpdate == null) {
                latestThisUpdate = crl.getTbsCertList().getThisUpdate().getDate();
            } else {
                Date thisUpdate = crl.getTbsCertList().getThisUpdate().getDate();
                if(thisUpdate.after(latestThisUpdate))
                    latestThisUpdate = thisUpdate;
            }
        }
        return new DateValue(latestThisUpdate);
    }

    /**
     * @return самое раннее значение nextUpdate.
     */
    private DateValue computeNextUpdate() {
        // The method returns the earliest nextUpdate still in the future. The seed comes from the
        // first CRL with no such check, but a later future nextUpdate replaces a seed that is
        // already in the past.
        Time now = new Time();
        Time latestNextUpdate = null;
        for(Iterator it = crls.iterator(); it.hasNext();) {
            CertificateList crl = (CertificateList) it.next();
            // If the first CRL has no nextUpdate, the seed is null and the next CRL replaces it
            // without any comparison, so isBefore is never called on null.
            if(latestNextUpdate == null)
                latestNextUpdate = crl.getTbsCertList().getNextUpdate();
            else {
                Time nextUpdate = crl.getTbsCertList().getNextUpdate();
                if((nextUpdate != null) && (nextUpdate.isAfter(now))
                        && (nextUpdate.isBefore(latestNextUpdate) || !latestNextUpdate.isAfter(now)))
                    latestNextUpdate = nextUpdate;
            }
        }
        // Null only when no CRL supplied a seed; the caller then fails if nextup is required, or
        // otherwise omits nextUpdate.
        if(latestNextUpdate == null) {
            return null;
        }
        return new DateValue(latestNextUpdate.getDate());
    }

    /**
     * Создает расширения для SingleResponse.
     *
     * @param revokedCertificate  отозванный сертификат.
     * @return расширения для SingleResponse.
     * @throws com.melrinia.security.pkix.exception.CrlException если расширения не могут быть сформированы.
     */
    private Extensions buildSingleExtensions(RevokedCertificate revokedCertificate) throws CrlException {
        // Good certificates never get singleExtensions, even if the template lists some.
        if(responseExtensions == null || revokedCertificate == null) {
            return null;
        }
        try {
            NodeList dataExtensions = (NodeList) xpath.evaluate("./*", responseExtensions, XPathConstants.NODESET);
            if(dataExtensions.getLength() == 0) {
                return null;
            }
            Extensions extensions = null;
            for(int i = 0; i < dataExtensions.getLength(); i++) {
                Node node = dataExtensions.item(i);
                Extension extension = buildSingleExtension(revokedCertificate, node);
                if(extension != null) {
                    // Extensions.addExtension is given null on the first call, so it is used to
                    // start the collection as well as to append to it.
                    extensions = Extensions.addExtension(extensions, extension);
                }
            }
            return extensions;
        } catch(XPathExpressionException e) {
            throw new CrlException("Single extensions build error");
        }
    }

    /**
     * Создает расширение для SingleResponse.
     *
     * @param revokedCertificate  отозванный сертификат.
     * @param node узел, содержащий данные для расширения.
     * @return расширение для SingleResponse.
     * @throws com.melrinia.security.pkix.exception.CrlException если расширение не может быть сформировано.
     * @throws XPathExpressionException если не удалось получить атрибуты из шаблона.
     */
    private Extension buildSingleExtension(RevokedCertificate revokedCertificate,
                                           Node node) throws CrlException, XPathExpressionException {
        String extOid = xpath.evaluate("@oid", node);
        PolicyOid policyOid = new PolicyOid(extOid);
        // CrlID is built from the template node and the CRL that held the revoked entry, not from
        // the entry itself.
        if(policyOid.equals(CrlID.OID)) {
            try {
                if(currentCrl == null) {
                    return null;
                }
                ExtensionTemplate2 extensionTemplate = new ExtensionTemplate2(node, currentCrl);
                return extensionTemplate.createExtension();
            } catch(Exception e) {
                throw new CrlException(e);
            }
        }
        // Only these four entry extensions are copied from the CRL entry; any other OID in the
        // template is skipped silently.
        if(!policyOid.equals(CRLReason.OID) &&
           !policyOid.equals(HoldInstructionCode.OID) &&
           !policyOid.equals(InvalidityDate.OID) &&
           !policyOid.equals(CertificateIssuer.OID)) {
            return null;
        }
        // Criticality comes from the template's critical attribute; a missing attribute means
        // non-critical.
        String critical = xpath.evaluate("@critical", node);
        boolean isCritical = Boolean.parseBoolean(critical);
        return decodeExtension(revokedCertificate, policyOid, isCritical);
    }

    /**
     * Декодирует расширение.
     *
     * @param revokedCertificate  отозванный сертификат.
     * @param oid использованный в шаблоне OID расширения SingleResponse.
     * @param critical true для критических расширений, false для некритических.
     * @return раскодированное расширение.
     * @throws com.melrinia.security.pkix.exception.CrlException если декодирование не удалось: отозванный сертификат не содержит расширений,
     *                           расширения не удалось раскодировать, требуемое расширение не найдено.
     */
    private static Extension decodeExtension(RevokedCertificate revokedCertificate,
                                        PolicyOid oid, boolean critical) throws CrlException {
        if(revokedCertificate == null) {
            return null;
        }
        Extensions extensions = revokedCertificate.getExtensions();
        // An extension listed in the template that the CRL entry lacks fails the whole response
        // with internalError; it is not left out.
        if(extensions == null) {
            LOG.error("Revoked certificate has no extensions");
            throw new CrlException();
        }
        AbstractExtension abstractExtension;
        try {
            abstractExtension = extensions.decodeExtension(oid);
        } catch(Exception e) {
            LOG.error(new StringBuilder().append("Decoding revoked certificate error: ").append(new LogField(OID, oid)).toString());
            throw new CrlException(e);
        }
        if(abstractExtension == null) {
            LOG.error(new StringBuilder().append("No extension found: ").append(new LogField(OID, oid)).toString());
            throw new CrlException();
        }

        return abstractExtension.toExtension(critical);
    }
}
