package com.melrinia.util;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;

/**
 * Реализация атрибута <b>extensionRequest</b>.
 * <pre>
 * extensionRequest ATTRIBUTE::= {
 *    WITH SYNTAX   Extensions
 *    EQUALITY MATCHING RULE    extensionRequestMatch
 *    ID    pkcs-9-at-extensionRequest }
 *
 * pkcs-9-at-extensionRequest   OBJECT IDENTIFIER ::= {pkcs-9 14}
 *
 * Extensions::= SEQUENCE SIZE(1..MAX) OF Extension
 * </pre>
 */
public class ExtensionRequest {
	
	/**
	 * Расширения, представленные данным атрибутом. 
	 */
	private Extensions extensions;
	
	/** 
	 * Объект-идентификатор атрибута extensionRequest. 
	 */
	private static final PolicyOid EXTENSION_REQUEST_OID = 
		new PolicyOid("1.2.840.113549.1.9.14");
	
	/**
	 * Создает новый экземпляр <code>ExtensionRequest</code> по 
	 * полученному запросу на сертификат.
	 *
	 * @param certificationRequest запрос на сертификат, содержащий атрибут 
	 * extensionRequest
	 */
	public ExtensionRequest(CertificationRequestInfo certificationRequest)
			throws PKIXException {
		// Scans every attribute without stopping, so if the request carries several
		// extensionRequest attributes the last one wins; with none, extensions stays null.
		for (int i = 0; i < certificationRequest.getAttributeCount(); i++) {
			Attribute attribute = certificationRequest.getAttribute(i);
			if (EXTENSION_REQUEST_OID.equals(attribute.getType())) {
				// The cast relies on decoding with Extensions.TEMPLATE returning an Extensions
				// instance.
				extensions = (Extensions)attribute.getValue(Extensions.TEMPLATE);
			}
		}
	}
	
	/**
	 * Добавляет расширение.
	 *
	 * @param extension расширение
	 */
	public void addExtension(Extension extension) {
		// Rejects a null extension before the lazy creation below, so a null is never stored.
		PKIXUtils.verifyNotNull(extension);
		// Extensions is created only on the first add, keeping the SIZE(1..MAX) rule: a present
		// set always holds at least one extension.
		if (extensions == null) {
			extensions = new Extensions(extension);
		} else {
			extensions.add(extension);
		}
	}
	
	/**
	 * Возвращает расширение по его object identifier. Если такого расширений 
	 * нет, то возвращается <code>null</code>.
	 *
	 * @param oid идентификатор расширения
	 * @return расширение по данному идентификатору, если это расширение 
	 * найдено, в противном случае — <code>null</code>
	 */
	public Extension getExtension(PolicyOid oid) {
		// A null set means no extensionRequest was found or added, so no lookup is possible.
		if (extensions == null) {
			return null;
		}
		return extensions.findExtension(oid);
	}
	
	/**
	 * Возвращает атрибут extensionRequest, представленный данным объектом,
	 * или <code>null</code>, если расширений нет.
	 *
	 * @return атрибут extensionRequest
	 */
	public Attribute toAttribute() throws PKIXException {
		// No attribute is built from an empty set, since Extensions must hold at least one
		// element.
		if (extensions == null) {
			return null;
		}
		return new Attribute(EXTENSION_REQUEST_OID, extensions);
	}
	
}
