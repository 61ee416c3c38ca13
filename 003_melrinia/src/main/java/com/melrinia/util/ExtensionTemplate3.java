/*
 * Reads an extension template from an XML node named extension, taking its oid and critical
 * attributes through a shared XPath and logging them at debug level. createExtension then asks
 * extensionFactory to build the extension with that critical flag, so the factory must be set
 * before it is called.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.utils.PKIXUtils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

class ExtensionTemplate3
{

  protected PolicyOid oid;
  protected boolean critical;
  protected com.melrinia.security.pkix.x509.ext.AbstractExtension extensionFactory;
  protected static final XPath xpath = PKIXUtils.getXPath();
  protected static final com.melrinia.security.pkix.log.PkixLogger log = com.melrinia.security.pkix.log.PkixLoggerFactory.getLogger(ExtensionTemplate3.class);

  public ExtensionTemplate3(final Node node)
      throws com.melrinia.security.pkix.exception.OcspException {

    // Any other element name is rejected with an OcspException before any attributes are read.
    if (!node.getNodeName().equals("extension")) {
      throw new com.melrinia.security.pkix.exception.OcspException("Illegal node " + node.getNodeName());
    }
    try {

      oid = new PolicyOid(xpath.evaluate("@oid", node));
      // Boolean.parseBoolean gives true only for the text true, with case ignored; any other text
      // makes the extension non-critical.
      critical = Boolean.parseBoolean(xpath.evaluate("@critical", node));

      final com.melrinia.security.pkix.log.LogField fNode = new com.melrinia.security.pkix.log.LogField(LogKey.NODE, node);
      final com.melrinia.security.pkix.log.LogField fOid = new com.melrinia.security.pkix.log.LogField(LogKey.OID, oid);
      final com.melrinia.security.pkix.log.LogField fCritical = new com.melrinia.security.pkix.log.LogField(LogKey.CRITICAL, critical);
      log.debug(com.melrinia.security.pkix.log.LogField.formatFields(fNode, fOid, fCritical));
    } catch (NumberFormatException e) {
      // A NumberFormatException raised while building the PolicyOid is reported as an OID parsing
      // error.
      throw new com.melrinia.security.pkix.exception.OcspException("Error parsing extension OID", e);
    } catch (XPathExpressionException e) {
      throw new com.melrinia.security.pkix.exception.OcspException("Error parsing template", e);
    }
  }

  public com.melrinia.security.pkix.x509.Extension createExtension() {
    return extensionFactory.toExtension(critical);
  }

  public static boolean isDirect(Node node) throws XPathExpressionException {
    return Boolean.parseBoolean(xpath.evaluate("@direct", node));
  }
}
