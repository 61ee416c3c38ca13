/*
 * A growable byte buffer with a position and a limit that reads and writes big-endian integers and
 * strings in the single-byte Cp1251 code page. Reads check against limit and advance position.
 * Writes grow the array through ensureCapacity and never move limit. A string is a var-int length
 * followed by one byte per char, mapped through static tables built once when the class loads.
 * flip sets limit to the end of what was written but leaves position there, so rewind or
 * setPosition must come before reading back.
 */
package com.melrinia.ui;

import java.io.UnsupportedEncodingException;

public final class CodecBuffer {
	private byte[] buffer;
	private int position;
	private int limit;

	private static final String CHARSET = "Cp1251";
	/**
	 * Maps each byte value 0..255 to its char in CHARSET.
	 */
	private static char[] CHARS;
	// reverse lookup: character code -> single byte in CHARSET
	private static byte[] BYTES;

	static {
		// Decoding all 256 byte values once fills CHARS.
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++)
			bytes[i] = (byte) i;

		try {
			CHARS = new String(bytes, CHARSET).toCharArray();
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}

		// Sized for every char value; chars outside the code page keep the default 0 and so encode
		// as byte 0.
		BYTES = new byte[Character.MAX_VALUE + 1];
		for (int i = 0; i < 256; i++)
			BYTES[CHARS[i]] = (byte) i;

		// A multi-byte charset would decode the 256 bytes into a different number of chars.
		if (CHARS.length != 256)
			throw new RuntimeException("Can't use non single byte code pages");
	}

	/**
	 * Shares the caller's array; reading covers start up to start + size.
	 */
	public CodecBuffer(byte[] b, int start, int size) {
		wrap(b, start, size);
	}

	public CodecBuffer(int size) {
		buffer = new byte[size];
		position = 0;
		limit = size;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		// position may equal limit but not pass it.
		if (position > limit)
			throw new IllegalArgumentException("new position > limit");
		this.position = position;
	}

	public int getCapacity() {
		return buffer.length;
	}

	public int getLimit() {
		return limit;
	}

	public void flip() {
		this.limit = position;
	}

	/**
	 * Absolute access that ignores position and limit; returns 0..255.
	 */
	public int getByteAt(int n) {
		return buffer[n] & 0xFF;
	}

	public void putByteAt(int n, int b) {
		buffer[n] = (byte) b;
	}

	/**
	 * The array is used as is, so later writes within its capacity change the caller's bytes.
	 */
	public void wrap(byte[] b, int start, int size) {
		buffer = b;
		position = start;
		limit = position + size;
	}

	/**
	 * Makes the whole array readable again from the start.
	 */
	public void clear() {
		position = 0;
		limit = buffer.length;
	}

	public void rewind() {
		position = 0;
	}

	public void setRange(int start, int size) {
		position = start;
		limit = position + size;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Returns true when position has reached limit, that is, when no bytes are left to read.
	 */
	public boolean hasRemaining() {
		return position == limit;
	}

	public void skip(int size) {
		if (position + size > limit)
			throw new RuntimeException("ByteBuffer out of index");
		position += size;
	}

	public byte[] readBytes(int size) {
		if (position + size > limit)
			throw new RuntimeException("ByteBuffer out of index");
		byte[] bytes = new byte[size];
		System.arraycopy(buffer, position, bytes, 0, size);
		position += size;
		return bytes;
	}

	public byte readByte() {
		if (position + 1 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return buffer[position++];
	}

	public int readUnsignedByte() {
		if (position + 1 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return buffer[position++] & 0xFF;
	}

	public short readShort() {
		if (position + 2 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		// Big-endian: the first byte becomes the high half.
		return (short) ((buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF);
	}

	public int readUnsignedShort() {
		if (position + 2 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return (buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF;
	}

	public char readChar() {
		if (position + 2 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return (char) ((buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF);
	}

	public int readInt24() {
		if (position + 3 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		// The first byte is not masked, so it carries the sign: bytes FF 00 01 give -65535.
		return buffer[position++] << 16 | (buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF;
	}

	public int readInt() {
		if (position + 4 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return buffer[position++] << 24 | (buffer[position++] & 0xFF) << 16 | (buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF;
	}

	public long readLong() {
		if (position + 8 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return (buffer[position++] & 0xFFL) << 56 | (buffer[position++] & 0xFFL) << 48 | (buffer[position++] & 0xFFL) << 40 | (buffer[position++] & 0xFFL) << 32 |
			(buffer[position++] & 0xFFL) << 24 | (buffer[position++] & 0xFFL) << 16 | (buffer[position++] & 0xFFL) << 8 | buffer[position++] & 0xFFL;
	}

	public String readString() {
		int len = readVarInt();
		if (position + len > limit)
			throw new RuntimeException("ByteBuffer out of index");
		String s = decodeRange(buffer, position, len);
		position += len;
		return s;
	}

	// values below 128 take one byte, larger ones four bytes with the top bit set
	public int readVarInt() {
		// Non-negative first bytes are the value itself. Otherwise the low seven bits of that byte
		// and the next three bytes form a 31-bit value: 80 00 00 C8 reads as 200.
		byte b = readByte();
		if (b >= 0)
			return b;
		if (position + 3 > limit)
			throw new RuntimeException("ByteBuffer out of index");
		return (b ^ 0x80) << 24 | (buffer[position++] & 0xFF) << 16 | (buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF;
	}

	/**
	 * Writes grow the array as needed but leave limit unchanged.
	 */
	public void writeBytes(byte[] bytes) {
		ensureCapacity(bytes.length);
		System.arraycopy(bytes, 0, buffer, position, bytes.length);
		position += bytes.length;
	}

	public void writeByte(byte b) {
		ensureCapacity(1);
		buffer[position++] = b;
	}

	public void writeUnsignedByte(int b) {
		ensureCapacity(1);
		buffer[position++] = (byte) b;
	}

	public void writeShort(short s) {
		ensureCapacity(2);
		s &= 0xFFFF;
		buffer[position++] = (byte) (s >>> 8);
		buffer[position++] = (byte) s;
	}

	public void writeUnsignedShort(int s) {
		ensureCapacity(2);
		buffer[position++] = (byte) (s >>> 8);
		buffer[position++] = (byte) s;
	}

	public void writeChar(char c) {
		ensureCapacity(2);
		c &= 0xFFFF;
		buffer[position++] = (byte) (c >>> 8);
		buffer[position++] = (byte) c;
	}

	public void writeInt24(int i) {
		ensureCapacity(3);
		buffer[position++] = (byte) (i >>> 16);
		buffer[position++] = (byte) (i >>> 8);
		buffer[position++] = (byte) i;
	}

	public void writeInt(int i) {
		ensureCapacity(4);
		buffer[position++] = (byte) (i >>> 24);
		buffer[position++] = (byte) (i >>> 16);
		buffer[position++] = (byte) (i >>> 8);
		buffer[position++] = (byte) i;
	}

	public void writeLong(long n) {
		ensureCapacity(8);
		buffer[position++] = (byte) (n >>> 56);
		buffer[position++] = (byte) (n >>> 48);
		buffer[position++] = (byte) (n >>> 40);
		buffer[position++] = (byte) (n >>> 32);
		buffer[position++] = (byte) (n >>> 24);
		buffer[position++] = (byte) (n >>> 16);
		buffer[position++] = (byte) (n >>> 8);
		buffer[position++] = (byte) n;
	}

	/**
	 * Length is the char count and each char becomes one byte from BYTES; a char outside the code
	 * page is written as 0.
	 */
	public void writeString(String s) {
		int len = s.length();
		writeVarInt(len);
		ensureCapacity(len);
		for (int i = 0; i < len; i++)
			buffer[position++] = BYTES[s.charAt(i)];
	}

	public void writeVarInt(int n) {
		// Reserves the whole prefix up front so the array grows at most once.
		ensureCapacity(varIntSize(n));
		if (n < 128)
			writeUnsignedByte(n);
		else
			writeInt(0x80000000 | n);
	}

	public static int varIntSize(int n) {
		return n < 128 ? 1 : 4;
	}

	/**
	 * Size of a string once written: "abc" takes 1 + 3 = 4 bytes.
	 */
	public static int stringSize(String s) {
		int len = s.length();
		return varIntSize(len) + len;
	}

	public static String decode(byte[] bytes) {
		return new String(decodeChars(bytes, 0, bytes.length));
	}

	private static String decodeRange(byte[] bytes, int from, int size) {
		return new String(decodeChars(bytes, from, size));
	}

	private static char[] decodeChars(byte[] bytes, int start, int size) {
		char[] chars = new char[size];
		for (int i = 0; i < size; i++) {
			// Masking turns the signed byte into a 0..255 index into CHARS.
			int index = bytes[i + start] & 0xFF;
			chars[i] = CHARS[index];
		}
		return chars;
	}

	public static byte[] encode(String s) {
		int len = s.length();
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
			bytes[i] = BYTES[s.charAt(i)];
		return bytes;
	}

	/**
	 * The new length is double the old one, or exactly what is needed if that is more: length 10,
	 * position 8 and a 4-byte write give 20. Only bytes before position are copied, and a wrapped
	 * caller array is replaced.
	 */
	private void ensureCapacity(int size) {
		if (position + size <= buffer.length)
			return;
		byte[] bytes = new byte[Math.max(buffer.length << 1, position + size)];
		System.arraycopy(buffer, 0, bytes, 0, position);
		buffer = bytes;
	}

	public String toString() {
		return "pos=" + position + ", limit=" + limit + ", len=" + buffer.length;
	}
}
