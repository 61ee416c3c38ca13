/*
 * Builds an X.509 extension whose value is written as hexadecimal text inside an XML template
 * node. The constructor checks that the node is marked direct and reads its whole text through
 * XPath. It then turns each two-digit hex pair into one byte and wraps the bytes in an
 * OctetStringValue inside an Extension, using the inherited oid and critical values.
 * createExtension returns that same prebuilt object on every call.
 */
package com.melrinia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathException;

import org.w3c.dom.Node;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.x509.Extension;

/**
 * Generate Extension using direct value. The value is read as hexadecimal values.
 */
final class DirectValueExtension
		extends ExtensionTemplate3 {
	private Extension extension;

	public DirectValueExtension(Node template)
			throws OcspException {
		super(template);

		try {
			// Check extension is direct
			if (!ExtensionTemplate3.isDirect(template)) {
				throw new OcspException("Not direct extension " + oid);
			}

			// Read whole text of the template node
			String directData = xpath.evaluate(".", template);
			if(directData.isEmpty()) {
				throw new OcspException("Template has no direct value" + oid);
			}

			byte[] value;
			try {
				// обработать только двухсимвольные группы
				final Matcher hexPairMatcher = HEX_PAIR_PATTERN.matcher(directData);
				final List<String> encodedData = new ArrayList<>();
				// find() skips characters that form no pair, so for "0A 1b zz" the bytes are 0x0A
				// and 0x1B and "zz" is dropped; a lone trailing digit is ignored as well.
				while (hexPairMatcher.find()) {
					encodedData.add(directData.substring(hexPairMatcher.start(), hexPairMatcher.end()).trim());
				}

				value = new byte[encodedData.size()];
				for (int i=0; i<encodedData.size(); i++) {
					// The pattern admits only two hex digits, so parseInt gives a value from 0 to
					// 255, and the cast turns values above 127 negative, for example "FF" becomes
					// -1.
					value[i] = (byte) Integer.parseInt(encodedData.get(i), 16);
				}
			}
			catch (NumberFormatException nfe) {
				throw new OcspException("Parsing direct value error: " + nfe);
			}
			OctetStringValue obj = new OctetStringValue(value);
			extension = new Extension(oid, critical, obj);
		} catch (XPathException e) {
			throw new OcspException("Error reading direct extension template", e);
		}
	}

	@Override
	public final Extension createExtension() {
		return extension;
	}


	private static final Pattern HEX_PAIR_PATTERN = Pattern.compile("[0-9A-Fa-f]{2}\\s?");
}
