package com.melrinia.util;

import com.melrinia.security.pkix.exception.EncodingException;
import com.melrinia.security.pkix.exception.InvalidValueException;
import com.melrinia.security.pkix.exception.TemplateException;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.ext.InfoAccessExtension;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class AuthorityInfoAccess
extends ExtensionTemplate3 {
    /**
     * Needs at least one accessdescription child. XPath failures surface as TemplateException.
     */
    public AuthorityInfoAccess(Node hostElement) throws EncodingException, TemplateException, InvalidValueException {
        super(hostElement);
        try {
            AccessDescription description;
            NodeList nodeList = (NodeList)xpath.evaluate("./accessdescription", hostElement, XPathConstants.NODESET);
            if (nodeList.getLength() == 0) {
                throw new TemplateException("No descriptions specified");
            }
            // The extension is built from the first description. The remaining ones are appended
            // in document order.
            InfoAccessExtension extension = new InfoAccessExtension(AuthorityInfoAccess.parseAccessDescription(nodeList.item(0)));
            for (int i = 1; i < nodeList.getLength(); ++i) {
                description = AuthorityInfoAccess.parseAccessDescription(nodeList.item(i));
                extension.addElement(description);
            }
            this.extensionFactory = extension;
        }
        catch (XPathException xPathException) {
            throw new TemplateException("Error reading extension template", xPathException);
        }
    }

    /**
     * Reads one accessdescription: the text of its oid child and the element under its generalname
     * child.
     */
    private static AccessDescription parseAccessDescription(Node hostElement) throws EncodingException, TemplateException, InvalidValueException, XPathExpressionException {
        PolicyOid policyOid = new PolicyOid(xpath.evaluate("./oid", hostElement));
        Node node = (Node)xpath.evaluate("./generalname", hostElement, XPathConstants.NODE);
        GeneralNameTemplate generalNameTemplate = new GeneralNameTemplate(node);
        return new AccessDescription(policyOid, generalNameTemplate.getGeneralName());
    }
}
