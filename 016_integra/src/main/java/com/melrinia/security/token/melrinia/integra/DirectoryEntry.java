/*
 * Models one 64-byte catalog record and also holds static byte helpers used across the package. A
 * record keeps the file id byte-swapped at offsets 0–1, a 12-byte number at 2–13, the value 1 at
 * 14, a type at 15, a name of up to 40 UTF-8 bytes at 16–55 and an 8-byte tail at 56–63. One
 * constructor parses a record read from the device. The other builds a new record, whose image
 * setName keeps current and getData hands back for writing. The helpers concatenate arrays, format
 * hex, parse ints, search TLV lists, reverse arrays and hash passwords.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class DirectoryEntry {
	/**
	 * bytes is the record image written to the device; fid, number and tail are decoded copies of
	 * its fields.
	 */
	private byte [] bytes = new byte[64], fid = new byte[2], number = new byte[12], tail = new byte[8];
	private byte type;
	private String name;

	public DirectoryEntry(byte [] buffer) {
		// The copies below read up to offset 63, so the buffer must hold exactly 64 bytes.
		if (buffer.length > 64)
			throw new IntegraException2(1);
		byte [] blank = new byte[64];
		Arrays.fill(blank, (byte) -1);
		// The device stores the fid bytes in swapped order: stored bytes 05 00 give fid {00, 05},
		// so getFid()[1] is the byte that allocateId compares.
		fid[0] = buffer[1];
		fid[1] = buffer[0];
		System.arraycopy(buffer, 2, number, 0, 12);
		System.arraycopy(buffer, 56, tail, 0, 8);
		// An erased slot reads as all 0xFF. fid, number and tail are already copied by then, so
		// RecordTable sees fid {-1, -1}, while type, name and bytes keep their defaults.
		if (Arrays.equals(buffer, blank))
			return;
		type = buffer[15];
		// Only types 0 to 16 pass; bytes 0x80–0xFF are negative in Java and are rejected too, with
		// error 13.
		if (type < 0 || type > 0x10)
			throw new IntegraException2(13);
		// trim removes the zero padding that setName writes after a shorter name.
		this.name = fromUtf8(Arrays.copyOfRange(buffer, 16, 56));
		// The caller's array becomes the record image itself, so later setName calls write into
		// it.
		this.bytes = buffer;
	}

	/**
	 * Builds a fresh record: fid swapped into offsets 0–1, a null number filled with 0xFF, type
	 * byte 0 at 15 and a 0xFF tail. The fid array is kept by reference.
	 */
	public DirectoryEntry(byte [] fid, byte [] number, byte type, byte mode, String name, byte[] reserved) {
		if (fid.length != 2)
			throw new IllegalArgumentException("Wrong fid length.");
		this.fid = fid;
		this.type = 0x00;
		setName(name);
		bytes[0] = fid[1];
		bytes[1] = fid[0];
		if (number != null)
			this.number = number;
		else
			Arrays.fill(this.number, (byte) -1);
		bytes[14] = (byte) 0x01;
		bytes[15] = this.type;
		System.arraycopy(this.number, 0, bytes, 2, 12);
		Arrays.fill(this.tail, (byte) -1);
		System.arraycopy(this.tail, 0, bytes, 56, 8);
	}

	/**
	 * The whole 40-byte name field is zeroed first, so a shorter new name leaves none of the old
	 * one behind; the encoded name must fit in those 40 bytes.
	 */
	public final void setName(String name) {
		this.name = name;
		byte [] nameBytes = toUtf8Bytes(name);
		Arrays.fill(bytes, 16, 56, (byte) 0);
		System.arraycopy(nameBytes, 0, bytes, 16, nameBytes.length);
	}

	public final byte [] getFid() {
		return fid;
	}
	
	/**
	 * Reads number[0..7] as a big-endian long: the loop shifts byte 7-i by 8*i, so bytes 01 02 at
	 * offsets 6 and 7 (rest zero) give 258.
	 */
	public final long getCounter() {
		byte [] numberBytes = number;
		if (numberBytes.length < 8)
			throw new IllegalStateException("Wrong bytes length");
		long v = 0;
		for (int i = 0; i < 8; i++)
			v |= (long)(numberBytes[0 + (7 - i)] & 0xFF) << (i << 3);
		return v;
	}
	
	/**
	 * Reads number[8..11] big-endian; bytes 00 00 01 00 give 256.
	 */
	public final int getValue() {
		byte [] numberBytes = number;
		if (numberBytes.length - 8 < 4)
			throw new IllegalStateException("Wrong bytes length");
		int v = 0;
		for (int i = 0; i < 4; i++)
			v |= (numberBytes[i + 8] & 0xFF) << (8 * (3 - i));
		return v;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Returns the live image, not a copy, so it reflects later setName calls.
	 */
	public final byte [] getData() {
		return bytes;
	}

	/**
	 * Null parts are skipped, e.g. concat({1,2}, null, {3}) gives {1,2,3}.
	 */
	static byte [] concat(byte [] ... parts) {
		int s = 0;
		for (int i = 0; i < parts.length; i++)
			s += parts[i] != null ? parts[i].length : 0;
		byte[] b = new byte[s];
		int p = 0;
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null) {
				System.arraycopy(parts[i], 0, b, p, parts[i].length);
				p += parts[i].length;
			}
		return b;
	}

	/**
	 * Pads single hex digits with 0, so {0x0A, 0xFF} gives "0AFF".
	 */
	static String toHex(byte[] data) {
		if (data == null)
			return null;
	
		StringBuffer buf = new StringBuffer(data.length << 1);
		String hex;
		for (int i = 0, n; i < data.length; i++) {
			n = data[i] & 0xFF;
			hex = Integer.toHexString(n);
			if (hex.length() == 1)
				buf.append('0');
			buf.append(hex);
		}
		return buf.toString().toUpperCase();
	}

	/**
	 * Big-endian, e.g. {0,0,1,2} gives 258; any other length than 4 throws.
	 */
	static int bytesToInt(byte [] b) {
		int i, v;
		if (b.length != 4)
			throw new IllegalArgumentException("Wrong bytes length");
		v = 0;
		for (i = 0; i < 4; i++)
			v |= (b[i] & 0xFF) << (8 * (3 - i));
		return v;
	}
	
	/**
	 * Walks entries of one tag byte and one length byte, skipping values until the tag matches; a
	 * missing tag or a length past the end gives an empty array, never null. For {0x62, 3, 0x80,
	 * 1, 0x28}, tag 0x62 yields {0x80, 1, 0x28}, and tag 0x80 on that yields {0x28}. The loop
	 * stops with fewer than three bytes left.
	 */
	static byte [] findTlv(byte [] tlvData, byte tag) {
		int i = 0;
		while (i < tlvData.length - 2) {
			int len = tlvData[i + 1] & 0xFF;
			if (tlvData[i] == tag) {
				if (len > tlvData.length - i - 2)
					return new byte[0];
				byte [] b = new byte[len];
				System.arraycopy(tlvData, i + 2, b, 0, len);
				return b;
			}
			i += 2 + len;
		}
		return new byte[0];
	}
	
	static byte [] reverse(byte [] b) {
		byte [] n = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			n[n.length - i - 1] = b[i];
		return n;
	}
	
	/**
	 * personalize, login and setPassword all hash through here, so a stored digest and a presented
	 * one compare equal. The engine output is reversed and its first 32 bytes are returned.
	 */
	static byte[] digest(byte[] data) {
		SBox sBox = SBox.sBox1;
		HashEngine hashEngine = new HashEngine(sBox);
		hashEngine.init(new byte[32]);
		hashEngine.update(data, 0, data.length);
		byte [] digest = reverse(hashEngine.digest());
		byte[] answer = new byte[32];
		System.arraycopy(digest, 0, answer, 0, 32);
		return answer;
	}

	/**
	 * The platform charset is used only if UTF-8 is reported unsupported.
	 */
	private static byte [] toUtf8Bytes(String string) {
		byte [] encoded;
		try {
			encoded = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = string.getBytes();
		}
		return encoded;
	}
	
	private static String fromUtf8(byte [] utf8Chars) {
		String string;
		try {
			string = new String(utf8Chars, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			string = new String(utf8Chars).trim();
		}
		return string;
	}
}
