package com.melrinia.crl;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.ResponseValidateException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.ocsp.CertID;
import com.melrinia.security.pkix.ocsp.OcspRequest;
import com.melrinia.security.pkix.ocsp.OCSPResponse;
import com.melrinia.security.pkix.ocsp.SingleRequest;
import com.melrinia.security.pkix.ocsp.Requests;
import com.melrinia.security.pkix.ocsp.Signature2;
import com.melrinia.security.pkix.ocsp.ResponseData;
import com.melrinia.security.pkix.ocsp.ResponseStatus;
import com.melrinia.security.pkix.ocsp.SingleResponse;
import com.melrinia.security.pkix.ocsp.GoodStatus;
import com.melrinia.security.pkix.ocsp.TbsRequest;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateChain;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.ext.Nonce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Класс для работы с сервисом проверки статуса сертификатов OCSP.
 */

public class OcspClient {

	/**
	 * Both verifiers must carry a certificate; the constructor rejects adapters without one, so
	 * later getCertificate() calls on them are not null-checked.
	 */
	private final VerifyAdapter rootVerifier;
	private final VerifyAdapter ocspVerifier;
	/**
	 * Stays null when no requestor signer is given; buildRequest then sends an unsigned request
	 * with no requestor name.
	 */
	private SignatureAdapter requestorSigner;
	private AlgorithmIdentifier hashAlgorithm;
	private OcspRequest ocspRequest;
	private byte[] responseBytes;
	private OCSPResponse ocspResponse;
	private final boolean nonceEnabled;
	/**
	 * A negative value (-1 when the property is absent or empty) turns off the producedAt age
	 * check in validateResponse.
	 */
	private int responseTimeout;
	/**
	 * Created lazily by the first addRequest; buildRequest called before any request passes null
	 * into TbsRequest.
	 */
	private Requests requestList;
	// Хеш названия эмитента
	private byte[] issuerNameHash;
	// Хеш публичного ключа эмитента
	private byte[] issuerKeyHash;
	private static final PkixLogger LOG = PkixLoggerFactory
			.getLogger(OcspClient.class);
	/**
	 * Required when nonce is enabled: buildRequest throws if setNonce was not called first.
	 */
	private byte[] nonce;

	/**
	 * Создать клиента OCSP сервиса проверки статуса сертификата.
	 * Сертификаты сервера OCSP и запрашивающего должны быть подписаны
	 * корневым центром сертификации.
	 * 
	 * @param config
	 *			Свойства клиента.
	 * @param rootVerifier
	 *			Адаптер проверки подписи корневого центра сертификации.
	 * @param ocspVerifier
	 *			Адаптер проверки подписи сервера OCSP.
	 * @param requestorSigner
	 *			Адаптер подписи запроса OCSP сервиса (может быть null).
	 * @param digAdapter
	 *            Адаптер хеширования, который используется для
	 *            работы с OCSP сервером.
	 * @throws OcspException
	 *			Если передаваемые адаптеры или свойства не верны.
	 */
	public OcspClient(Properties config, VerifyAdapter rootVerifier,
			VerifyAdapter ocspVerifier, SignatureAdapter requestorSigner,
            DigestAdapter digAdapter)
			throws OcspException {
		PKIXUtils.verifyNotNull(config, rootVerifier, ocspVerifier);
		// Checked before the log lines below, which dereference getCertificate() on both
		// verifiers.
		if (!PKIXUtils.hasCerts(rootVerifier, ocspVerifier))
			throw new OcspException(
					"Adapter does not contain certificate");
		this.rootVerifier = rootVerifier;
		this.ocspVerifier = ocspVerifier;
		LOG.debug(new LogField(LogKey.ROOT_CERT, rootVerifier
				.getCertificate().printSerialNumber()).toString());
		LOG.debug(new LogField(LogKey.OCSP_CERT, ocspVerifier
				.getCertificate().printSerialNumber()).toString());
		if (requestorSigner != null) {
			LOG.debug(new LogField(LogKey.REQUESTOR_CERT,
					requestorSigner.getCertificate().printSerialNumber())
					.toString());
			this.requestorSigner = requestorSigner;
		}
		// Проверяем, что сертификат является сертификатом OCSP
		if (!ocspVerifier.getCertificate().isOCSPCertificate())
			throw new OcspException("Is not OCSP certificate");
		try {
			// Сертификат OCSP сервиса должен быть подписан корневым
			// сертификатом
			if (!ocspVerifier.getCertificate().verify(rootVerifier))
				throw new OcspException(
						"Root certificate is not OCSP cert issuer");
			// Сертификат клиента должен быть подписан корневым
			// сертификатом
			if (requestorSigner != null
					&& !requestorSigner.getCertificate()
							.verify(rootVerifier))
				throw new OcspException(
						"Root certificate is not requestor cert issuer");
		} catch (CryptoException e) {
			// Any crypto failure while checking the chain is reported the same way as a failed
			// check.
			throw new OcspException(e);
		}

		try {
			hashAlgorithm = digAdapter.getDigestAlgorithm();
			LOG.debug(new LogField(LogKey.HASH_ALG, hashAlgorithm
					.getAlgorithm()).toString());
			Certificate issuer = rootVerifier.getCertificate();
			// CertId identifies the issuer by hashes of the root's subject name and public key, so
			// every request built here assumes the checked certificate was issued by the root.
			issuerNameHash = digAdapter.digest(issuer.getInfo()
					.getSubject().encode());
			issuerKeyHash = digAdapter.digest(issuer.getInfo()
					.getSubjectPublicKeyInfo().getPublicKeyBytes());
			LogField nameHash = new LogField(LogKey.NAME_HASH,
					PKIXUtils.arrayToString(issuerNameHash));
			LogField keyHash = new LogField(LogKey.KEY_HASH,
					PKIXUtils.arrayToString(issuerKeyHash));
			LOG.debug(LogField.formatFields(nameHash,
					keyHash));
		} catch (Exception e) {
			throw new OcspException(e);
		}

		// Проверяем есть ли необходимость проверки времени получения запроса
		String timeoutProperty = config.getProperty(
				"ocsp.response.timeout");
		if (timeoutProperty == null || timeoutProperty.isEmpty()) {
			responseTimeout = -1;
			LOG.warn(LogField.flagFalse(
					LogKey.TIMEOUT_CHECK).toString());
		} else {
			// A non-numeric value throws NumberFormatException out of the constructor; the value
			// is read as minutes in validateResponse.
			responseTimeout = Integer.valueOf(timeoutProperty);
			LogField timeoutVal = new LogField(
					LogKey.TIMEOUT_VALUE, responseTimeout);
			LOG.debug(LogField.formatFields(
					LogField.flagTrue(LogKey.TIMEOUT_CHECK),
					timeoutVal));
		}
		// Absent or any text other than "true" (ignoring case) disables the nonce.
		nonceEnabled = Boolean.parseBoolean(config
				.getProperty("ocsp.nonce.present"));
	}

	/**
	 * Проверить, что сертификат выпущен корневым центром сертификации,
	 * и добавить запрос на проверку его статуса.
	 * 
	 * @param ownerCert
	 *			Проверяемый сертификат.
	 * @throws OcspException
	 *			При возникновении любой ошибки проверки сертификата.
	 */
	public void verifyCertificate(Certificate ownerCert)
			throws OcspException {
		LogField issuerSN = new LogField(LogKey.ISS_SN, rootVerifier
				.getCertificate().printSerialNumber());
		LogField subjSN = new LogField(LogKey.SUBJ_SN,
				ownerCert.printSerialNumber());
		// Проверка подписи сертификата корневым сертификатом
		try {
			if (!ownerCert.verify(rootVerifier))
				throw new OcspException(
						"Root certificate is not checked certificate issuer");
			LogField msg = LogField.flagTrue(LogKey.SIGN_VALID);
			LOG.debug(LogField.formatFields(msg, issuerSN,
					subjSN));
		} catch (Exception e) {
			LogField msg = LogField
					.flagFalse(LogKey.SIGN_VALID);
			LOG.error(LogField
					.formatFields(msg, issuerSN, subjSN));
			throw new OcspException(
					"Root certificate is not checked certificate issuer");
		}
		// Only reached when the root signature check passed; any failure, including an exception
		// from verify, becomes the same OcspException.
		addRequest(ownerCert.getInfo().getSerialNumber());
	}

	/**
	 * Добавить запрос на проверку статуса сертификата по ключу идентификации.
	 * 
	 * @param requestKey
	 *			Ключ идентификации.
	 */
	public void addRequest(AsnInteger requestKey) {
		// Uses the issuer hashes and algorithm fixed in the constructor, so the key must belong to
		// a certificate issued by the root.
		OctetStringValue nameHash = new OctetStringValue(issuerNameHash);
		OctetStringValue keyHash = new OctetStringValue(issuerKeyHash);
		CertID id = new CertID(hashAlgorithm,
				nameHash, keyHash, requestKey);
		// Requests accumulate across calls; the list is never cleared, so a later build includes
		// all earlier requests.
		if (requestList == null)
			requestList = new Requests();
		requestList.add(new SingleRequest(id));
		LogField certId = new LogField(LogKey.CERT_SN,
				id.serialNumberToString());
		LogField listSize = new LogField(LogKey.REQUESTS_SIZE,
				requestList.size());
		LOG.debug(LogField.formatFields(certId, listSize));
	}

	/**
	 * Построить OCSP запрос.
	 */
	public void buildRequest() throws OcspException {
		TbsRequest tbsRequest;
		if (requestorSigner == null) {
			tbsRequest = new TbsRequest(null, null, requestList);
			// The nonce extension is built from the value stored by setNonce; with nonce enabled
			// and none set this throws.
			tbsRequest.setExts(nonceEnabled ? new Extensions(
					buildNonceExtension()) : null);
			ocspRequest = new OcspRequest(tbsRequest);
		} else {
			Certificate requestorCert = requestorSigner.getCertificate();
			GeneralName reqName = new GeneralName(
					GeneralNameType.DIRECTORY_NAME, requestorCert.getInfo()
							.getSubject());
			// The requestor name is set before signing because the signature covers the TBS
			// request.
			tbsRequest = new TbsRequest(null, reqName, requestList);
			tbsRequest.setExts(nonceEnabled ? new Extensions(
					buildNonceExtension()) : null);
			Signature2 signature;
			// Requestor, OCSP and root certificates travel with the signature in this order.
			CertificateChain certs = new CertificateChain();
			// Добавляем сертификат запросившего
			certs.add(requestorCert);
			// Добавляем сертификат OCSP сервиса
			certs.add(ocspVerifier.getCertificate());
			// Добавляем сертификат корневого центра сертификации
			certs.add(rootVerifier.getCertificate());
			try {
				signature = new Signature2(tbsRequest,
						requestorSigner);
				signature.setCerts(certs);
				ocspRequest = new OcspRequest(tbsRequest);
				ocspRequest.setSignature(signature);

			} catch (Exception e) {
				throw new OcspException(
						"Error generating signture", e);
			}
		}
	}

	/**
	 * Получить запрос.
	 * 
	 * @return OCSP запрос.
	 */
	public OcspRequest getRequest() {
		return ocspRequest;
	}

	/**
	 * Отправить построенный запрос на сервер.
	 * 
	 * @param serviceUrl
	 *			Адрес OCSP сервиса.
	 * @throws OcspException
	 *			В случае какой-либо ошибки.
	 * @throws IOException
	 *			При невозможности разместить запрос.
	 */
	public void send(URL serviceUrl) throws OcspException,
			IOException {
		LOG.debug(new LogField(LogKey.OCSP_URL, serviceUrl)
				.toString());
		// buildRequest must be called first.
		if (ocspRequest == null)
			throw new OcspException("Request not generated");
		// Создаем подключение
		HttpURLConnection urlConnection = (HttpURLConnection) serviceUrl
				.openConnection();
		// Дополняем заголовок необходимыми свойствами
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-Type",
				"application/ocsp-request");
		urlConnection
				.setRequestProperty("Content-Transfer-Encoding", "binary");
		// encode() is called again for the body; both calls must yield the same bytes or the
		// declared length will not match.
		urlConnection.setRequestProperty("Content-Length",
				String.valueOf(ocspRequest.encode().length));
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);

		urlConnection.getOutputStream().write(ocspRequest.encode());

		// Non-success HTTP codes make getInputStream throw IOException, so responseBytes keeps its
		// previous value.
		InputStream ins = urlConnection.getInputStream();
		// Читаем ответ целиком
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int count;
		while ((count = ins.read(chunk)) != -1)
			buffer.write(chunk, 0, count);
		responseBytes = buffer.toByteArray();
	}

	/**
	 * Получить необработанный ответ.
	 * 
	 * @return OCSP response encoded.
	 */
	public byte[] getResponseBytes() {
		// Copies are handed out and taken in so callers cannot alter the stored bytes.
		return PKIXUtils.copy(responseBytes);
	}

	/**
	 * Установить ответ для проверки.
	 * 
	 * @param value
	 *			Ответ OCSP сервиса для проверки.
	 */
	public void setResponseBytes(byte[] value) {
		responseBytes = PKIXUtils.copy(value);
	}

	/**
	 * Получить значение одноразового номера.
	 * 
	 * @return Значение одноразового номера.
	 */
	public byte[] getNonce() {
		return PKIXUtils.copy(nonce);
	}

	/**
	 * Установить одноразовый номер.
	 * 
	 * @param value
	 *			Значение одноразового номера.
	 */
	public void setNonce(byte[] value) {
		nonce = PKIXUtils.copy(value);
	}

	/**
	 * Валидация ответа.
	 * 
	 * @throws ResponseValidateException
	 *			Если ответ не прошёл проверку: неподдерживаемый тип ответа,
	 *			неверная подпись, истекло время ожидания ответа, одноразовый
	 *			номер ответа не совпал с номером запроса или срок
	 *			следующего обновления статуса сертификата уже прошёл.
	 * @throws OcspException
	 *			В случае возникновении любой непредвиденной ошибки проверки.
	 */
	public void validateResponse() throws OcspException,
			ResponseValidateException {
		if (responseBytes == null) {
			LOG.error(LogField
					.nullField(LogKey.RESPONSE_BYTES).toString());
			throw new OcspException(
					"Response bytes not specified");
		}
		OCSPResponse response;
		try {
			response = OCSPResponse.parse(responseBytes);
		} catch (PKIXException e) {
			LOG.error(LogField
					.flagFalse(LogKey.DECODE_OCSP_RESPONSE).toString());
			throw new OcspException(
					"Error decoding response bytes", e);
		}
		// Only a SUCCESSFUL status goes on to signature and freshness checks.
		if (response.getStatus() == ResponseStatus.SUCCESSFUL) {
			LOG.info(new LogField(LogKey.RESPONSE_STATUS,
					ResponseStatus.SUCCESSFUL).toString());
		} else {
			LOG.info(new LogField(LogKey.RESPONSE_STATUS,
					response.getStatus()).toString());
			// A non-successful status is stored and logged as a validated response without any
			// signature check; callers must inspect the status themselves.
			ocspResponse = response;
			LOG.debug(LogField.flagTrue(
					LogKey.VALIDATE_OCSP_RESPONSE).toString());
			return;
		}
		// Проверяем, что ответ является базовым
		if (!response.getResponseBytes().isBasicResponse()) {
			LogField msg = LogField
					.flagFalse(LogKey.DECODE_OCSP_RESPONSE);
			LogField type = new LogField(LogKey.CAUSE,
					ResponseValidateException.Cause.UNSUPPORTED_TYPE);
			LOG.error(LogField.formatFields(msg, type));
			throw new ResponseValidateException(
					ResponseValidateException.Cause.UNSUPPORTED_TYPE);
		}
		BasicOCSPResponse basicResponse;
		try {
			basicResponse = response.getResponseBytes().getBasicResponse();
		} catch (DecodingException e) {
			LOG.error(LogField
					.flagFalse(LogKey.DECODE_OCSP_RESPONSE).toString());
			throw new OcspException(
					"Error getting basic response");
		}
		// Проверяем правильность подписи
		boolean verify;
		try {
			verify = basicResponse.verify(ocspVerifier);
		} catch (Exception e) {
			LOG.error(LogField
					.flagFalse(LogKey.OCSP_RESP_SIGN_VERIFY).toString());
			throw new OcspException(
					"Error veriying response signture", e);
		}
		// A signature that simply does not match is a validation failure, while an exception
		// during verification is an unexpected error.
		if (!verify) {
			LOG.warn(LogField
					.flagFalse(LogKey.OCSP_RESP_SIGN_VERIFY).toString());
			throw new ResponseValidateException(
					ResponseValidateException.Cause.INVALID_REQUEST_SIGNATURE);
		}
		ResponseData responseData = basicResponse.getTbsResponseData();
		LOG.debug(new LogField(LogKey.PRODUCED_AT,
				responseData.getProdAt().getDate()).toString());
		// Проверяем время хранения ответа
		if (responseTimeout >= 0) {
			// Example: timeout 10 at 12:30:45.678 gives a limit of 12:20:45.000; a producedAt
			// strictly before that fails with TIMEOUT.
			Calendar notAfter = Calendar.getInstance();
			// Обнуляем миллисекунды
			notAfter.set(Calendar.MILLISECOND, 0);
			// Добавляем разницу
			notAfter.add(Calendar.MINUTE, -responseTimeout);
			LOG.debug(new LogField(LogKey.NOT_AFTER, notAfter
					.getTime()).toString());
			if (notAfter.getTime().after(
					responseData.getProdAt().getDate())) {
				throw new ResponseValidateException(
						ResponseValidateException.Cause.TIMEOUT);
			}
		}
		// With the nonce on, the signed response must carry the nonce the request was built with.
		Extension respNonce = responseData.getRespExts() == null ? null
				: responseData.getRespExts().findExtension(Nonce.OID);
		if (nonceEnabled && (respNonce == null
				|| !Arrays.equals(nonce, respNonce.getExtnValueBytes())))
			throw new ResponseValidateException(
					ResponseValidateException.Cause.NOT_ACTUAL_RESPONSE);
		// Each single response must have a nextUpdate not yet passed; an entry without nextUpdate
		// only logs a warning and is accepted.
		GoodStatus responses = responseData.getResponses();
		SingleResponse singleResponse;
		// Получаем текущее время
		java.util.Date currentDate = new java.util.Date();
		for (int i = 0; i < responses.size(); i++) {
			singleResponse = (SingleResponse) responses
					.get(i);
			// Проверяем срок следующего обновления статуса сертификата
			String certsn = singleResponse.getCertID().serialNumberToString();
			LogField certId = new LogField(
					LogKey.CERT_SN, certsn);
			if (singleResponse.getNextUpdate() == null) {
				LogField msg = LogField
						.flagFalse(LogKey.ACTUAL_CHECK_PROCESS);
				LOG.warn(LogField.formatFields(msg,
						certId));
				continue;
			}
			Date nextUpdate = singleResponse.getNextUpdate().getDate();
			if (nextUpdate.before(currentDate))
				throw new ResponseValidateException(certsn,
						nextUpdate);
		}
		// Stored only after every check passed, so getValidatedResponse returns null or the
		// previous response when validation throws.
		ocspResponse = response;
		// В итоге проверка завершена успешно!
		LOG.debug(LogField.flagTrue(
				LogKey.VALIDATE_OCSP_RESPONSE).toString());
	}

	/**
	 * Получить проверенный ответ.
	 * 
	 * @return Проверенный ответ OCSP.
	 */
	public OCSPResponse getValidatedResponse() {
		return ocspResponse;
	}

	/**
	 * Сгенерировать расширение одноразового номера. Используется внутренним
	 * классом только во время генерации запроса.
	 */
	private Extension buildNonceExtension() throws OcspException {
		if (nonce == null)
			throw new OcspException(
					"Nonce does not set");
		Nonce ext = new Nonce(nonce);
		// The nonce extension is always marked non-critical.
		return ext.toExtension(false);
	}
}
