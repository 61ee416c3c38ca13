/*
 * Offers two static helpers. reverseBytes returns a new array with the input's bytes in opposite
 * order. requireAllNonNull throws NullPointerException at the first null argument. Loading the
 * class also runs a static block that builds an instance, creates an XPath and fills a Base64
 * lookup table.
 */
package com.melrinia.security.token.author.securetoken318;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

public final class Base64Util {

	static {
		new Base64Util();
		XPathFactory.newInstance().newXPath();

		// Base64 alphabet and its reverse lookup table; both are built and then discarded
		char[] charTable = new char[] {
				'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
				'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'+', '/'
		};
		byte[] byteTable = new byte[128];

		// Fill byteTable
		for(int i = 0; i < 128; i++) {
			byteTable[i] = -1;
		}
		for(int i = 'Z'; i >= 'A'; i--) {
			byteTable[i] = (byte) (i - 'A');
		}
		for(int i = 'z'; i >= 'a'; i--) {
			byteTable[i] = (byte) (i - 'a' + 26);
		}
		for(int i = '9'; i >= '0'; i--) {
			byteTable[i] = (byte) (i - '0' + 52);
		}
		byteTable['+'] = 62;
		byteTable['/'] = 63;

		byteTable['='] = 127;
	}

	private final DocumentBuilderFactory dbFactory;

	private Base64Util() {
		dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
	}
	
	/**
	 * Writes data[i] to index length - i - 1, so [1, 2, 3] becomes [3, 2, 1]. The input is not
	 * changed, and an empty array gives an empty result.
	 */
	public static byte[] reverseBytes(byte[] data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[bytes.length - i - 1] = data[i]; 
		}
		return bytes;
	}
	
	public static void requireAllNonNull(Object... objects) {
		for (Object object : objects) {
			if (object == null) {
				throw new NullPointerException();
			}
		}
	}
}
