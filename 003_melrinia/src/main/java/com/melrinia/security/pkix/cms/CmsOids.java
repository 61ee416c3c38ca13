package com.melrinia.security.pkix.cms;

import com.melrinia.util.PolicyOid;

/**
 * Таблица OBJECT IDENTIFIER, используемых в модуле CMS (cryptographic
 * message syntax).
 * <p>
 * Каждый идентификатор представлен в виде объекта {@link PolicyOid}.
 * 
 */
public final class CmsOids
{
	/**
	 * Идентификатор данных.
	 */
	public static final PolicyOid DATA = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 7, 1});

	/**
	 * Идентификатор данных с подписью.
	 */
	public static final PolicyOid SIGNED_DATA = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 7, 2});

	/**
	 * Идентификатор данных с цифровым конвертом.
	 */
	public static final PolicyOid ENVELOPED_DATA = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 7, 3});

	/**
	 * Идентификатор атрибута типа подписываемой информации ContentType.
	 */
	public static final PolicyOid CONTENT_TYPE = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 3});

	/**
	 * Идентификатор атрибута значения хэш-функции данных MessageDigest.
	 */
	public static final PolicyOid MESSAGE_DIGEST = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 4});

	/**
	 * Идентификатор атрибута времени подписи SigningTime.
	 */
	public static final PolicyOid SIGNING_TIME = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 5});

	/**
	 * Идентификатор атрибута сертификата подписанта SigningCertificate.
	 * Версия 1
	 */
	public static final PolicyOid SIGNING_CERTIFICATE = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 12});

	/**
	 * Идентификатор атрибута сертификата подписанта SigningCertificate.
	 * Версия 2
	 */
	public static final PolicyOid SIGNING_CERTIFICATE_V2 = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 47});

	/**
	 * Идентификатор атрибута контента, используемой для оповещения, что
	 * защищенные данные содержат особый тип info.
	 */
	public static final PolicyOid CONTENT_HINT = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 15});

	/**
	 * Идентификатор атрибута запроса уведомления об успешной доставке
	 * сообщения.
	 */
	public static final PolicyOid RECEIPT_REQUEST = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 5, 1});

	/**
	 * Идентификатор атрибута уведомления об успешной доставке сообщения.
	 */
	public static final PolicyOid RECEIPT = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 5, 2});

	/**
	 * Идентификатор атрибута возможностей S/MIME.
	 */
	public static final PolicyOid SMIME_CAPABILITIES = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 20});

	/**
	 * Идентификатор атрибута политики на расширенный формат.
	 */
	public static final PolicyOid SIGNATURE_POLICY_ID = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 14});

	/**
	 * Идентификатор атрибута штампа по времени.
	 */
	public static final PolicyOid SIGNATURE_TIMESTAMP = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 1, 4});

	/**
	 * Идентификатор ESS signingCertificate V2.
	 */
	public static final PolicyOid ESS_SIGNING_CERTIFICATE_V2 = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 21});

	/**
	 * Id-aa-smimeAuthenticatedAttributes.
	 */
	public static final PolicyOid SMIME_AUTHENTICATED_ATTRIBUTES =
		new PolicyOid(new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 22});

	/**
	 * Id-aa-contentReference.
	 */
	public static final PolicyOid CONTENT_REFERENCE = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 23});

	/**
	 * Id-aa-contentIdentifier.
	 */
	public static final PolicyOid CONTENT_IDENTIFIER = new PolicyOid(
		new long[]{1, 2, 840, 113549, 1, 9, 16, 2, 24});

	/**
	 * Holds constants only, so no instances are allowed.
	 */
	private CmsOids()
	{
	}
}
