/*
 * Builds a FreshestCRL extension from a template node. Each child element is parsed into a point
 * using the given properties: the first one creates the extension and the rest are added in order.
 * The result is stored as the base class's extension factory.
 */
package com.melrinia.crl;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.util.ExtensionNodeBase;

import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FreshestCrlExtension extends ExtensionNodeBase {
    public FreshestCrlExtension(Node node, Properties env) throws OcspException {
        super(node);

        NodeList children = childElements(node);
        // Reading item(0) assumes the node has at least one child element.
        FreshestCRL rv = new FreshestCRL(
                parseElement(children.item(0), env));

        for (int i = 1; i < children.getLength(); ++i) {
            rv.addPoint(
                    parseElement(children.item(i), env));
        }

        this.extensionFactory = rv;
    }

}
