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
	        // The OID read by the parent constructor must be the KeyUsage OID, or construction
	        // fails.
	        if(!KeyUsage.OID.equals(oid))
	            throw new OcspException("Is not KeyUsage OID");
	        KeyUsage keyusage = new KeyUsage();
	        NodeList nl = node.getChildNodes();
	        // The child element's name selects the bit; an element whose text reads false leaves
	        // the bit cleared.
	        for(int i = 0; i < nl.getLength(); i++)
	        {
	            Node node1 = nl.item(i);
	            String s = node1.getNodeName();
	            String text = node1.getTextContent();
	            boolean flag = text == null || !"false".equalsIgnoreCase(text.trim());
	            // Unknown element names, text nodes and comments match no branch and are skipped.
	            if("digitalsignature".equals(s))
	                keyusage.setBit(UsageBits.DIGITAL_SIGNATURE, flag);
	            else
	            if("nonrepudiation".equals(s))
	                keyusage.setBit(UsageBits.NON_REPUDIATION, flag);
	            else
	            if("keyencipherment".equals(s))
	                keyusage.setBit(UsageBits.KEY_ENCIPHERMENT, flag);
	            else
	            if("dataencipherment".equals(s))
	                keyusage.setBit(UsageBits.DATA_ENCIPHERMENT, flag);
	            else
	            if("keyagreement".equals(s))
	                keyusage.setBit(UsageBits.KEY_AGREEMENT, flag);
	            else
	            if("keycertsign".equals(s))
	                keyusage.setBit(UsageBits.KEY_CERT_SIGN, flag);
	            else
	            if("crlsign".equals(s))
	                keyusage.setBit(UsageBits.CRL_SIGN, flag);
	            else
	            if("encipheronly".equals(s))
	                keyusage.setBit(UsageBits.ENCIPHER_ONLY, flag);
	            else
	            if("decipheronly".equals(s))
	                keyusage.setBit(UsageBits.DECIPHER_ONLY, flag);
	        }

	        // The assembled extension replaces whatever the parent constructor placed in this
	        // field.
	        super.extensionFactory = keyusage;
	    }
	}
