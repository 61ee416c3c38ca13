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
	        // Only the child element's name is checked; its text is ignored, so an element reading
	        // false still sets the bit.
	        for(int i = 0; i < nl.getLength(); i++)
	        {
	            Node node1 = nl.item(i);
	            String s = node1.getNodeName();
	            // Unknown element names, text nodes and comments match no branch and are skipped.
	            if("digitalsignature".equals(s))
	                keyusage.setBit(UsageBits.DIGITAL_SIGNATURE, true);
	            else
	            if("nonrepudiation".equals(s))
	                keyusage.setBit(UsageBits.NON_REPUDIATION, true);
	            else
	            if("keyencipherment".equals(s))
	                keyusage.setBit(UsageBits.KEY_ENCIPHERMENT, true);
	            else
	            if("dataencipherment".equals(s))
	                keyusage.setBit(UsageBits.DATA_ENCIPHERMENT, true);
	            else
	            if("keyagreement".equals(s))
	                keyusage.setBit(UsageBits.KEY_AGREEMENT, true);
	            else
	            if("keycertsign".equals(s))
	                keyusage.setBit(UsageBits.KEY_CERT_SIGN, true);
	            else
	            if("crlsign".equals(s))
	                keyusage.setBit(UsageBits.CRL_SIGN, true);
	            else
	            if("encipheronly".equals(s))
	                keyusage.setBit(UsageBits.ENCIPHER_ONLY, true);
	            else
	            if("decipheronly".equals(s))
	                keyusage.setBit(UsageBits.DECIPHER_ONLY, true);
	        }

	        // The assembled extension replaces whatever the parent constructor placed in this
	        // field.
	        super.extensionFactory = keyusage;
	    }
	}
