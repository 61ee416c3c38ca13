package com.melrinia.util;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.DistributionPointName;
import com.melrinia.security.pkix.x509.GeneralNames;

import java.util.Properties;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the extension templates made of distribution points (CRLDistributionPoints,
 * FreshestCRL): each child element of the "extension" node is one "distributionpoint", whose
 * "generalname" children form its full name and whose "crlissuer" child, if any, holds the
 * "generalname" elements of the CRL issuer.
 */
public class ExtensionNodeBase extends ExtensionTemplate3 {

    protected ExtensionNodeBase(Node node) throws OcspException {
        super(node);
    }

    protected NodeList childElements(Node node) throws OcspException {
        try {
            return (NodeList) xpath.evaluate("./*", node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new OcspException("Error parsing template", e);
        }
    }

    protected DistributionPoint parseElement(Node point, Properties props) throws OcspException {
        try {
            GeneralNames fullName = parseNames((NodeList) xpath.evaluate("./generalname", point, XPathConstants.NODESET));
            GeneralNames issuer = parseNames((NodeList) xpath.evaluate("./crlissuer/generalname", point, XPathConstants.NODESET));
            return new DistributionPoint(fullName == null ? null : new DistributionPointName(fullName), null, issuer);
        } catch (XPathExpressionException e) {
            throw new OcspException("Error parsing distribution point template", e);
        } catch (OcspException e) {
            throw e;
        } catch (PKIXException e) {
            throw new OcspException("Error creating distribution point", e);
        }
    }

    private static GeneralNames parseNames(NodeList nodes) throws PKIXException {
        if (nodes.getLength() == 0)
            return null;
        GeneralNames names = new GeneralNames(new GeneralNameTemplate(nodes.item(0)).getGeneralName());
        for (int i = 1; i < nodes.getLength(); i++)
            names.add(new GeneralNameTemplate(nodes.item(i)).getGeneralName());
        return names;
    }
}
