/*
 * Orders byte arrays for use as keys: shorter arrays come first, then equal lengths go by the
 * first differing signed byte, so 0x80 (-128) sorts before 0x01.
 */
package com.melrinia.security.gost;

class ByteArrayKey implements Comparable {
	
	byte[] bytes;
	int offset;
	
	ByteArrayKey(byte[] bytes, int offset) {
		this.bytes = bytes;
		this.offset = offset;
	}

	public int compareTo(Object o) {
		ByteArrayKey k = (ByteArrayKey) o;
		int len = bytes.length;
		if (k.bytes.length != len) {
			return len - k.bytes.length;
		}
		for (int i = 0; i < len; ++i) {
			if (bytes[i] != k.bytes[i]) {
				return bytes[i] - k.bytes[i];
			}
		}
		return 0;
	}
	
}
