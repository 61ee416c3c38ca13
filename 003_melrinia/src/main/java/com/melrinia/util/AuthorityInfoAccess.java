/*
 * Builds an authority-information-access certificate extension from an XML template node. The
 * constructor selects every accessdescription child with the shared XPath evaluator. It turns each
 * child into an AccessDescription through parseAccessDescription and stores the finished extension
 * in the inherited extensionFactory field. Each description pairs the text of an oid child with a
 * general name built from a generalname child node.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.x509.AccessDescription;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class AuthorityInfoAccess
extends ExtensionTemplate3 {
    /**
     * Needs at least one accessdescription child. XPath failures surface as OcspException.
     */
    public AuthorityInfoAccess(Node hostElement) throws AsnEncodingException, OcspException, SignerException {
        super(hostElement);
        try {
            AccessDescription description;
            NodeList nodeList = (NodeList)xpath.evaluate("./accessdescription", hostElement, XPathConstants.NODESET);
            if (nodeList.getLength() == 0) {
                throw new OcspException("No descriptions specified");
            }
            // The extension type carries its full package name because it shares its simple name
            // with this class; the first description seeds it and the loop appends the rest in
            // document order.
            com.melrinia.security.pkix.x509.ext.AuthorityInfoAccess extension = new com.melrinia.security.pkix.x509.ext.AuthorityInfoAccess(AuthorityInfoAccess.parseAccessDescription(nodeList.item(0)));
            for (int i = 1; i < nodeList.getLength(); ++i) {
                description = AuthorityInfoAccess.parseAccessDescription(nodeList.item(i));
                extension.addElement(description);
            }
            this.extensionFactory = extension;
        }
        catch (XPathException xPathException) {
            throw new OcspException("Error reading extension template", xPathException);
        }
    }

    private static AccessDescription parseAccessDescription(Node hostElement) throws AsnEncodingException, OcspException, SignerException, XPathExpressionException {
        // Reads the oid child as text and the generalname child as a node, both relative to the
        // given description element.
        PolicyOid policyOid = new PolicyOid(xpath.evaluate("./oid", hostElement));
        Node node = (Node)xpath.evaluate("./generalname", hostElement, XPathConstants.NODE);
        GeneralNameTemplate generalNameTemplate = new GeneralNameTemplate(node);
        return new AccessDescription(policyOid, generalNameTemplate.getGeneralName());
    }
}
