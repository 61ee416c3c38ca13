package com.melrinia.ui;

import com.melrinia.util.XmlElement;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *  Collection of byte props.
 */
public class ParamCodec {
	/**
	 * Only static helpers, so instances are never created.
	 */
	private ParamCodec() {
	}
	
	/**
	 * Any exception, such as a null array or an index past either end, gives false instead of
	 * propagating; len 0 gives true.
	 */
	public static boolean regionMatches(byte[] first, int off1, 
		byte[] second, int off2, int len) {
		try {
			for (int i = 0; i < len; i++) {
				if (first[off1 + i] != second[off2 + i]) return false;
			}
		} catch(Throwable th) {return false;}
		return true;
	}
	
	public static boolean arrayMatches(byte[] first, byte[] second) {
		// Only first.length bytes are compared, so a second that starts with first also matches.
		return regionMatches(first, 0, second, 0, first.length);
	}
	
	/* resets all bytes in array to zero */
	public static void clearBytes(byte[] buff) {
		if (buff == null) return;
		for (int i=0;i<buff.length;i++) buff[i] = 0;
	}

	/* resets all chars in array to zero */
	public static void clearChars(char[] buff) {
		if (buff == null) return;
		for (int i=0;i<buff.length;i++) buff[i] = 0;
	}

	/*
	 * convers bytes to hexadecimal numbers
	 */
	public static String toHexString(byte[] data) {
		if (data == null) return null;
		String s;
		// Two hex digits per byte, so the buffer never grows.
		StringBuffer context = new StringBuffer(data.length << 1);
		int b;
		for (int i=0; i < data.length; i++) {
			// there is no unsigned conversion !
			s = Integer.toHexString(b = (data[i] & 0xFF));
			// Pads single-digit values, e.g. {0x0A, 0xFF} becomes "0AFF", not "AFF".
			if (s.length() == 1) context.append('0');
			context.append(s);
		}
		return context.toString().toUpperCase();
	}

	/* 
	 * converts hexadecimal representation to bytes
	 */
	public static byte[] fromHexString(String s) {
		if (s == null || s.length() == 0) return null;
		// An odd digit count is taken as a missing leading zero: "ABC" decodes to {0x0A, 0xBC}.
		if (s.length() % 2 != 0) s = "0" + s;
		s = s.toUpperCase();
		byte[] buff = s.getBytes(), n;
		
		// recode bytes to less digits
		for (int i=0; i < buff.length; i++) {
			// Rejects anything outside '0'..'F', which after upper-casing still leaves ':'..'@'
			// for the branch below.
			if (buff[i] < '0' || buff[i] > 'F') throw new IllegalArgumentException(
					"Invalid character " + (char)buff[i] + " at " + i);
			if (buff[i] >= '0' && buff[i] <= '9') {
				buff[i] -= '0';
			} else if (buff[i] >= 'A' && buff[i] <= 'F') {
				// 55 is 'A' - 10, so 'A'..'F' become 10..15.
				buff[i] -= 55;
			} else throw new IllegalArgumentException(
					"Invalid character " + (char)buff[i] + " at " + i);
		}
		n = new byte[buff.length / 2];
		for (int i=0; i < buff.length / 2; i++) {
			// The even index is the high nibble: "1F" gives 0x1F.
			n[i] = (byte) ((buff[i << 1] << 4) | (buff[(i << 1) + 1]));
		}
		return n;
	}

	// converts characters to bytes
	public static byte[] toBytes(char[] chars) {
		byte[] buff = new byte[chars.length << 1];
		for (int i=0; i < chars.length; i++) {
			// Big-endian, two bytes per char: 'A' (0x0041) becomes 00 41.
			buff[i << 1] = (byte)((chars[i] >>> 8) & 0xFF);
			buff[(i << 1) + 1] = (byte)chars[i];
		}
		return buff;
	}

	/*
	 * sort strings in list. TODO ineffective algorithm
	 */
	public static void sortStrings(Vector list) {
		int count = list.size();
		String s;
		// Each pass moves the smallest remaining string to position i, O(n^2); elements must be
		// Strings or the cast fails.
		for (int i = 0; i < count - 1; i++) {
			for (int j=i; j< count; j++) {
				if (((String)list.elementAt(i)).compareTo(
						((String)list.elementAt(j))) > 0) {

					// swap
					s = (String)list.elementAt(i);
					list.setElementAt(list.elementAt(j), i);
					list.setElementAt(s, j);
				}
			}
		}
	}
	
	public static boolean equalsNullSafe(Object o1, Object o2) {
		return o1 == o2
			|| (o1 != null && o1.equals(o2))
			|| (o2 != null && o2.equals(o1));
	}

	/**
	 * Converts IP address to 4-byte representation.
	 *
	 * @param	value	IP-address in human format
	 * @return	4-byte numeric IP-address, or 0 when the format is invalid
	 */
	public static final int parseIpAddress(String value) {
		char[] buff = value.toCharArray();
		byte[] numbers = {0, 0, 0, 0};
		byte ch;
		int par = 0;
		for (int i=0;i<buff.length;) {
			// ch is only meaningful for digits; dots are handled by the switch on the raw
			// character.
			ch = (byte)(buff[i++] - '0');
			switch(buff[i-1]) {
			case '.' : if (++par > 3) return 0; break;
			default: {
				if (ch < 0 || ch > 9) return 0;
				else {
					if (((numbers[par] & 0xFF) * 10 + ch) > 255) {
						return 0;
					}
					numbers[par] = (byte)(numbers[par] * 10 + ch);
				}
			}break;
			}
		}
		return (numbers[0] << 24) 
			| ((numbers[1] & 0xFF) << 16)
			| ((numbers[2] & 0xFF) << 8)
			| ((numbers[3] & 0xFF));
	}

	/**
	 * Returns the first character that is a control character, falls into
	 * the 0x7F-0xBF range of the Cp1251 codepage or can't be encoded to it;
	 * null when there is none.
	 *
	 * @param	value	Source string
	 * @param	strict	When set, bytes 0xA8, 0xB8 and 0xB9 are accepted
	 */
	public static String findInvalidChar(String value, boolean strict) {
		String result = null;
		try {
			// Cp1251 maps each char to one byte, so byte i lines up with value.charAt(i).
			byte[] b = value.getBytes("Cp1251");
			int element;
			for (int i=0;i<b.length && result == null;i++) {
				element = b[i] & 0xFF;
				if (strict && (element == 0xA8 || element == 0xB8 || element == 0xB9)) {
					continue;
				}
				if ((element <= 0x1F) || (element >= 0x7F && element <= 0xBF)) {
					result = new String(new char[]{value.charAt(i)});
				}
				// Unmappable chars are encoded as '?', so a '?' byte from a non-'?' char marks one
				// that can't be encoded.
				if (element == '?' && value.charAt(i) != '?') {
					result = new String(new char[]{value.charAt(i)});
				}
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding 'Cp1251' not supported");
		}
	}

	/**
	 * Same as {@link #findInvalidChar(String, boolean)} in non-strict mode.
	 */
	public static String findInvalidCharDefault(String value) {
		return findInvalidChar(value, false);
	}

	public static String findInvalidCp1251Char(String value) {
		String result = null;
		try {
			byte[] b = value.getBytes("Cp1251");
			int element;
			for (int i=0;i<b.length && result == null;i++) {
				element = b[i] & 0xFF;
				// anything outside printable ASCII and the listed Cp1251 characters
				if ((element < 0x20
							|| element > 0x7E)
						&& element != 0x97
						&& element != 0xA5
						&& element != 0xA8
						&& element != 0xAA
						&& element != 0xAF
						&& (element < 0xB2 || element > 0xB4)
						&& (element < 0xB8 || element > 0xBA)
						&& (element < 0xBF || element > 0xFF)) 
					result = new String(new char[]{value.charAt(i)});
				// Same unmappable-char test as in findInvalidChar.
				if (element == '?' && value.charAt(i) != '?') {
					result = new String(new char[]{value.charAt(i)});
				}
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding 'Cp1251' not supported");
		}
	}

	/**
	 * Reads line from reader.
	 *
	 * @param	reader	entry stream
	 * @return	line read
	 */
	public static String readLine(BufferedReader reader) throws IOException {
		int ch;
		StringBuffer s = null;
		String result = null;
		// CR LF ends the line; a lone LF is skipped without ending it, and a CR followed by
		// another char lets that char be handled on the next pass.
		for(ch = reader.read();ch >= 0;) {
			if (ch == 0x0D) {
				if ((ch = reader.read()) == 0x0A) {
					break;
				} else if (ch == 0x0D) {
					continue;
				}
			} else if (ch == 0x0A) {
				ch = reader.read();
				continue;
			} else if (ch < 0) {
				continue;
			} else {
				if (s == null) {
					s = new StringBuffer(80);
				}
				s.append((char) ch);
				ch = reader.read();
			}
		}
		// An empty line returns "", end of stream returns null.
		if (s != null && s.length() > 0) result = s.toString();
		else if (ch >= 0) result = "";
		return result;
	}
	
	
	public static XmlElement createParam(String key, String value) {
		XmlElement param = new XmlElement(true);
		param.setTagName("param");
		param.setAttribute("name", key);
		param.setAttribute("value", value);
		return param;
	}

	public static Properties toProperties(XmlElement msg) {
		Properties result = new Properties();
		Enumeration it = msg.getChildren();
		while (it.hasMoreElements()) {
			XmlElement child = (XmlElement)it.nextElement();
			if ("param".equalsIgnoreCase(child.getTagName())) {
				result.put(child.getAttribute("name"), child.getAttribute("value"));
			}
		}
		return result;
	}

	public static String replaceAll(String s, String when, String what) {
		if (s == null || s.length() == 0) return s;
		StringBuffer result = new StringBuffer("");
		int pos;
		if ((pos=s.indexOf(when)) >= 0) {
			result.append(s.substring(0, pos));
			result.append(what);
			// Recurses on the remainder, so every occurrence is replaced, left to right.
			result.append(replaceAll(s.substring(pos + when.length()), when, what));
		} else result.append(s);
		return result.toString();
	}

	// formats the pattern with the vector's elements as arguments
	public static String formatMessage(String mask, Vector args) {
		Object p[] = new Object[args.size()];
		args.copyInto(p);
		return new MessageFormat(mask).format(p);
	}

	public static int readIntLE(byte[] buff, int off) {
		// "01 00 00 00" reads as 1; the top byte is not masked, so it carries the sign.
		return (buff[off++] & 0xFF)
			| ((buff[off++] & 0xFF) << 8)
			| ((buff[off++] & 0xFF) << 16)
			| (buff[off] << 24);
	}

	public static void writeIntLE(int i, byte[] buff, int off) {
		// Inverse of readIntLE: least significant byte first.
		buff[off] = (byte)i;
		buff[off+1] = (byte)(i>>8);
		buff[off+2] = (byte)(i>>16);
		buff[off+3] = (byte)(i>>24);
	}

	public static void copyBytes(byte[] src, int off, 
			byte[] dest, int doff, int len) {
		for (int i=0;i < len;i++) dest[doff + i] = src[off + i];
	}

	/**
	 * Reverses blocks of bytes, works as example:
	 * 01-02-03-04-05-06 -> 03-02-01-06-05-04 with block size 3.
	 * The middle byte of an odd-sized block is not written to dest.
	 */
	public static void reverseBlocks(byte[] src, int srcOffset,
			byte[] dest, int destOffset, int len, int blockSize) {
		if (blockSize <= 1) throw new IllegalArgumentException(
				"block size: " + blockSize);
		if (len % blockSize != 0) throw new IllegalArgumentException(
				"(Length % BlockSize) != 0");
		int l = 0, k = 0;
		int start = srcOffset, 
			end = srcOffset + (blockSize - 1),
			destStart = destOffset,
			destEnd = destOffset + (blockSize - 1);
		// Moves the cursors past the untouched middle byte: for block size 3 the inner loop
		// advances 1 and this adds 2, reaching the next block.
		int limit = (blockSize / 2) + blockSize % 2;
		for(;end < srcOffset + len;) {
			for (k = 0;k < blockSize / 2;k++) {
				l = src[start];
				dest[destStart] 
					= src[end];
				dest[destEnd] = (byte)l;
				start++;
				end--;
				destStart++;
				destEnd--;
			}
			start += limit;
			end = start + (blockSize - 1);
			destStart += limit;
			destEnd = destStart + (blockSize - 1);
		}
	}

	public static boolean equals(byte[] first, int off1, byte[] second, int off2, int len) {
		try {
			for (int i = 0; i < len; i++) {
				if (first[off1 + i] != second[off2 + i]) return false;
			}
		} catch(Throwable th) {return false;}
		return true;
	}

	public static boolean equals(byte[] first, byte[] second) {
		return second != null && first.length == second.length && equals(first, 0, second, 0, first.length);
	}
	
	public static byte[] padLeft(byte[] data, int size) {
		byte[] result = new byte[size];
		// Right-aligned: {1,2,3} with size 5 gives {0,0,1,2,3}; with size 2 only the rightmost
		// bytes {2,3} are kept.
		System.arraycopy(
			data, size - data.length < 0 ? data.length - size : 0, 
			result, size - data.length < 0 ? 0 : size - data.length, 
			size - data.length < 0 ? size : data.length);
		return result;
	}

}
