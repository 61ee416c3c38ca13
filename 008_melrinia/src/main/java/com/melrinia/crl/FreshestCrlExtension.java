package com.melrinia.crl;

import com.melrinia.security.pkix.exception.NotSupportedException;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;

import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FreshestCrlExtension extends AbstractExtensionTemplate {
    public FreshestCrlExtension(Node node, Properties env) throws NotSupportedException {
        super(node);

        NodeList nl = getValueNodes(node);
        // The first value node seeds the extension, so at least one distribution point must be
        // present in the template.
        FreshestCRL rv = new FreshestCRL(
                parseDistributionPoint(nl.item(0), env));

        for (int i = 1; i < nl.getLength(); ++i) {
            rv.addDistributionPoint(
                    parseDistributionPoint(nl.item(i), env));
        }

        this.extension = rv;
    }

}
