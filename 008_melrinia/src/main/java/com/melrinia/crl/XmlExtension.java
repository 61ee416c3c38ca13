/*
 * Holds one extension read from an XML template node. The constructor takes the OID and the
 * critical flag from the node's attributes. getExtension then wraps extensionValue into an
 * extension with that flag, so extensionValue must be set before getExtension is called.
 */
package com.melrinia.crl;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.ext.AbstractExtension;
import com.melrinia.util.PolicyOid;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Промежуточное представление расширения во время генерации.
 */
class XmlExtension {

	protected PolicyOid oid;
	protected boolean critical;
	protected AbstractExtension extensionValue;
	/**
	 * One XPath instance is shared by all objects and by the static isDirect method.
	 */
	protected static final XPath xpath = PKIXUtils.getXPath();
	protected static final PkixLogger LOG = PkixLoggerFactory
			.getLogger(XmlExtension.class);

	/**
	 * Создать на основе узла xml.
	 * 
	 * @param extNode
	 *			Узел xml с описанием расширения.
	 * @throws OcspException
	 *			Если узел не описывается шаблоном.
	 */
	public XmlExtension(Node extNode) throws OcspException {
		// Only an element named extension is accepted, and any other node is rejected before its
		// attributes are read.
		if (!extNode.getNodeName().equals("extension")) {
			throw new OcspException("Illegal node "
					+ extNode.getNodeName());
		}
		try {
			oid = new PolicyOid(xpath.evaluate("@oid",
					extNode));
			// Any attribute value other than true, ignoring case, makes the extension
			// non-critical.
			critical = Boolean.parseBoolean(xpath.evaluate(
					"@critical", extNode));
			LogField nodeData = new LogField(LogKey.NODE,
					extNode);
			LogField oidVal = new LogField(LogKey.OID, oid);
			LogField critVal = new LogField(
					LogKey.CRITICAL, critical);
			LOG.debug(LogField.formatFields(nodeData,
					oidVal, critVal));
		} catch (NumberFormatException e) {
			// A NumberFormatException from building the OID is reported as an OcspException.
			throw new OcspException("Error parsing extension OID",
					e);
		} catch (XPathExpressionException e) {
			throw new OcspException("Error parsing template", e);
		}
	}

	/**
	 * Получить расширение сертификата.
	 * 
	 * @return Расширение сертификата.
	 */
	public Extension getExtension() {
		return extensionValue.toExtension(critical);
	}

	public static boolean isDirect(Node extNode)
			throws XPathExpressionException {
		// Returns true only when the direct attribute reads true, ignoring case.
		return Boolean.parseBoolean(xpath.evaluate(
				"@direct", extNode));
	}
}
