/*
 * Builds a KeyUsage extension from a keyusage XML element. The base template first reads the node
 * and its OID, which must be the KeyUsage OID; then each child element whose name is one of nine
 * usage names sets or clears the matching bit. The filled KeyUsage becomes the template's
 * extension factory.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.UsageBits;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Описание элемента &lt;keyusage&gt; при формировании расширения
 *
 * <pre>
 * &lt;keyusage&gt;
 * 	&lt;digitalsignature&gt;true&lt;/digitalsignature&gt;
 * 	&lt;nonrepudiation&gt;true&lt;/nonrepudiation&gt;
 * 	&lt;keyencipherment&gt;true&lt;/keyencipherment&gt;
 * 	&lt;dataencipherment&gt;true&lt;/dataencipherment&gt;
 * 	&lt;keyagreement&gt;true&lt;/keyagreement&gt;
 * 	&lt;keycertsign&gt;true&lt;/keycertsign&gt;
 * 	&lt;crlsign&gt;true&lt;/crlsign&gt;
 * 	&lt;encipheronly&gt;true&lt;/encipheronly&gt; &lt;!-- only when
 * keyagreement --&gt;
 * 	&lt;decipheronly&gt;true&lt;/decipheronly&gt; &lt;!-- only when keyagreement
 * --&gt;
 * &lt;/keyusage &gt;
 * </pre>
 *
 */

final class XmlKeyUsageNode extends ExtensionTemplate3 {

	   public XmlKeyUsageNode(Node node)
	     throws OcspException
	    {
	        super(node);
	        // The check follows the base constructor, so a node with another OID throws
	        // OcspException before any child is read.
	        if(!KeyUsage.OID.equals(oid))
	            throw new OcspException("Is not KeyUsage OID");
	        KeyUsage keyusage = new KeyUsage();
	        NodeList nl = node.getChildNodes();
	        // The child element's name selects the bit; an element whose text reads false leaves
	        // the bit cleared.
	        for(int i = 0; i < nl.getLength(); i++)
	        {
	            Node child = nl.item(i);
	            // Text nodes between elements are children too; their name is #text, which matches
	            // no branch, so they and unknown names are skipped.
	            String name = child.getNodeName();
	            String text = child.getTextContent();
	            // Any text except "false", ignoring case and surrounding whitespace, sets the bit:
	            // an empty element or " TRUE " sets it, while " False " clears it.
	            boolean isSet = text == null || !"false".equalsIgnoreCase(text.trim());
	            // When a name appears twice, the later element wins, because each match calls
	            // setBit again.
	            if("digitalsignature".equals(name))
	                keyusage.setBit(UsageBits.DIGITAL_SIGNATURE, isSet);
	            else
	            if("nonrepudiation".equals(name))
	                keyusage.setBit(UsageBits.NON_REPUDIATION, isSet);
	            else
	            if("keyencipherment".equals(name))
	                keyusage.setBit(UsageBits.KEY_ENCIPHERMENT, isSet);
	            else
	            if("dataencipherment".equals(name))
	                keyusage.setBit(UsageBits.DATA_ENCIPHERMENT, isSet);
	            else
	            if("keyagreement".equals(name))
	                keyusage.setBit(UsageBits.KEY_AGREEMENT, isSet);
	            else
	            if("keycertsign".equals(name))
	                keyusage.setBit(UsageBits.KEY_CERT_SIGN, isSet);
	            else
	            if("crlsign".equals(name))
	                keyusage.setBit(UsageBits.CRL_SIGN, isSet);
	            else
	            if("encipheronly".equals(name))
	                keyusage.setBit(UsageBits.ENCIPHER_ONLY, isSet);
	            else
	            if("decipheronly".equals(name))
	                keyusage.setBit(UsageBits.DECIPHER_ONLY, isSet);
	        }

	        super.extensionFactory = keyusage;
	    }
	}
