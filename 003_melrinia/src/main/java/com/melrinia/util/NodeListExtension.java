package com.melrinia.util;

import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class NodeListExtension extends ExtensionNodeBase {

    public NodeListExtension(
            Node mainNode,
            Properties properties) throws com.melrinia.security.pkix.exception.OcspException {
        super(mainNode);
        // The first child creates the object and each later child adds a point; an empty child
        // list would pass a null node to parseElement.
        NodeList nodeList = childElements(mainNode);
        com.melrinia.security.pkix.x509.ext.FreshestCRL crl =
            new com.melrinia.security.pkix.x509.ext.FreshestCRL(parseElement(nodeList.item(0), properties));
        for ( int i = 1; i < nodeList.getLength(); i++ ) {
            crl.addPoint(parseElement(nodeList.item(i), properties));
        }
        extensionFactory = crl;
    }
}
