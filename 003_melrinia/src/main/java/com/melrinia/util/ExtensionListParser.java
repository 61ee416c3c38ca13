/*
 * Turns a list node's child elements into one CRLDistributionPoints object: the first parsed child
 * seeds it, each later one is added in document order, and the result becomes this node's
 * extensionFactory.
 */
package com.melrinia.util;

import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.x509.ext.CRLDistributionPoints;

final class ExtensionListParser extends ExtensionNodeBase
{
    public ExtensionListParser(Node list, Properties props) throws OcspException
    {
        super(list);

        NodeList items = childElements(list);

        CRLDistributionPoints points = new CRLDistributionPoints(parseElement(items.item(0), props));
        for (int i = 1; i < items.getLength(); i++)
        {
            points.addPoint(parseElement(items.item(i), props));
        }
        this.extensionFactory = points;
    }
}
