/*
 * Static helpers for byte arrays and argument checks: hex formatting, reversing byte order, and
 * the null check that the codec constructors call. The constructor is private, and the static
 * blocks create one instance and fill a 64-character alphabet and a 128-entry reverse lookup
 * table. Every method is static and keeps no state between calls.
 */
package com.melrinia.security.token.melrinia.integra;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

public final class Asn1Checks {
    private final DocumentBuilderFactory documentBuilderFactory;

    static {
        new Asn1Checks();

        XPathFactory.newInstance().newXPath();
    }

    private Asn1Checks() {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setValidating(false);

    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            // Null input gives the literal string " null", with a leading space, rather than
            // throwing.
            return " null";
        }

        StringBuffer buffer = new StringBuffer();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits; %02x formats a negative byte by its
            // unsigned value, so -1 prints as "ff".
            buffer.append(String.format("%02x", b));
        }

        return buffer.toString();
    }

    private static final char[] alphabet = new char[64];

    static {
        // Fills indices 0–25 with 'A'–'Z', 26–51 with 'a'–'z' and 52–61 with '0'–'9', then sets 62
        // to '+' and 63 to '/', which is the standard Base64 alphabet.
        for (int i = 0; i < 26; i++) {
            alphabet[i] = (char) ('A' + i);
        }
        for (int i = 26; i < 52; i++) {
            alphabet[i] = (char) ('a' + (i - 26));
        }
        for (int i = 52; i < 62; i++) {
            alphabet[i] = (char) ('0' + (i - 52));
        }
        alphabet[62] = '+';
        alphabet[63] = '/';
    }

    private static final byte[] decodeTable = new byte[128];

    static {
        // Every ASCII code starts at -1, and then letters, digits, '+' and '/' map back to their
        // alphabet index; for example 'c' maps to 2 + 26 = 28, while '=' gets 127.
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
        decodeTable['='] = 127;
    }

    public static byte[] reverse(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Byte i moves to position length-1-i, so {1,2,3} becomes {3,2,1}, and the input array
            // is not modified.
            result[result.length - i - 1] = data[i];
        }
        return result;
    }

    public static void requireNonNull(Object... objects) {
        for (Object obj : objects) {
            // The first null among the arguments throws a NullPointerException with no message,
            // and checking stops there.
            if (obj == null) {
                throw new NullPointerException();
            }
        }
    }
}
