/*
 * Growable big-endian byte buffer that tracks a position and a limit over a byte array, and
 * handles one-byte-per-character text in the Cp1251 code page. Reads advance position and throw
 * RuntimeException if they would pass limit. Writes advance position and grow the array through
 * ensureCapacity, which also moves limit to the new capacity. Strings carry a length prefix
 * written by writeLength and read by readLength, and are mapped through the static CHAR_TABLE and
 * BYTE_TABLE. To read back what was written, call limitToPosition and then rewind, since reads
 * stop at limit.
 */
package com.melrinia.util;

import java.io.UnsupportedEncodingException;

public final class ByteBuffer {
    private byte[] data;
    private int position;
    private int limit;

    private static final String CHARSET_NAME = "Cp1251";
    /**
     * CHAR_TABLE maps each byte 0..255 to its character in the code page; BYTE_TABLE maps every
     * char value back to a byte.
     */
    private static char[] CHAR_TABLE;
    private static byte[] BYTE_TABLE;

    static {
        // Decodes all 256 byte values once to build CHAR_TABLE, then inverts it into BYTE_TABLE;
        // entries for characters outside the code page stay 0, so encoding such characters yields
        // byte 0.
        byte[] octetChars = new byte[256];
        for (int i = 0; i < 256; ++i) {
            octetChars[i] = (byte) i;
        }
        try {
            CHAR_TABLE = new String(octetChars, CHARSET_NAME).toCharArray();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }

        // 65536 slots cover every char value, so indexing by any char stays in bounds.
        BYTE_TABLE = new byte[65536]; 
        for (int i = 0; i < 256; ++i) {
            BYTE_TABLE[CHAR_TABLE[i]] = (byte) i;
        }

        if (CHAR_TABLE.length != 256) {
            throw new RuntimeException("Can't use non single byte code pages");
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Only the upper bound is checked; reads from the new position are still bounded by limit.
     */
    public void setPosition(int pos) {
        if (pos > limit) throw new IllegalArgumentException("new position > limit");
        position = pos;
    }

    public int capacity() {
        return data.length;
    }

    public int getLimit() {
        return limit;
    }
    
    /**
     * Marks the bytes written so far as the readable range; follow it with rewind to read them
     * from the start.
     */
    public void limitToPosition() {
    	limit = position;
    }

    public int getUnsignedByteAt(int pos) {
        return data[pos] & 0xFF;
    }

    public void setByteAt(int value, int pos) {
        data[pos] = (byte) value;
    }

    /**
     * Shares the caller's array without copying, so writes change it until ensureCapacity replaces
     * data with a larger array; limit is pos + len, not the array length.
     */
    public void wrap(byte[] data, int pos, int len) {
        this.data = data;
        this.position = pos;
        this.limit = this.position + len;
    }

    /**
     * Resets to the whole array, dropping any limit set by wrap, setRange or limitToPosition.
     */
    public void clear() {
        position = 0;
        limit = data.length;
    }

    public void rewind() {
        position = 0;
    }

    /**
     * Unlike wrap, this keeps the current array, and the range is not checked against its length.
     */
    public void setRange(int pos, int len) {
        this.position = pos; 
        this.limit = this.position + len;
    }

    public byte[] getArray() {
        return data;
    }

    public boolean isAtLimit() {
        return position == limit;
    }

    public void skip(int n) {
		if (position + n > limit) throw new RuntimeException("ByteBuffer out of index");
		position += n;
    }

    public ByteBuffer(byte[] data, int pos, int len) {
        wrap(data, pos, len);
    }
    
    public ByteBuffer(int size) {
    	this.data = new byte[size];
    	this.position = 0;
    	this.limit = size;
    }
    
    public byte[] readBytes(int len) {
        if (position + len > limit) throw new RuntimeException("ByteBuffer out of index");
        byte[] res = new byte[len];
        System.arraycopy(data, position, res, 0, len);
        position += len;
        return res;
    }

    public byte readByte() {
        if (position + 1 > limit) throw new RuntimeException("ByteBuffer out of index");
        return data[position++];
    }

    public int readUnsignedByte() {
        if (position + 1 > limit) throw new RuntimeException("ByteBuffer out of index");
        return data[position++] & 0xFF;
    }

    public short readShort() {
        if (position + 2 > limit) throw new RuntimeException("ByteBuffer out of index");
        // The two bytes are combined big-endian and the cast keeps the sign, so FF FE reads as -2.
        return (short) ((short) ((data[position++] & 0xFF) << 8) | (short) (data[position++] & 0xFF));
    }

    public int readUnsignedShort() {
        if (position + 2 > limit) throw new RuntimeException("ByteBuffer out of index");
        return ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
    }

    public char readChar() {
        if (position + 2 > limit) throw new RuntimeException("ByteBuffer out of index");
        // Same layout as readShort but unsigned, so FF FE reads as 65534.
        return (char) ((char) ((data[position++] & 0xFF) << 8) | (char) (data[position++] & 0xFF));
    }

    public int readMedium() {
        if (position + 3 > limit) throw new RuntimeException("ByteBuffer out of index");
        // The top byte is not masked, so the 24-bit value is sign-extended: FF 00 01 gives -65535.
        // writeMedium writes only the low 24 bits.
        return (data[position++] << 16) |
               ((data[position++] & 0xFF) << 8) |
               (data[position++] & 0xFF);
    }
    
    public int readInt() {
        if (position + 4 > limit) throw new RuntimeException("ByteBuffer out of index");
        // Only the top byte skips masking, because shifting it by 24 discards its sign-extension
        // bits.
        return (data[position++] << 24) |
               ((data[position++] & 0xFF) << 16) |
               ((data[position++] & 0xFF) << 8) |
               (data[position++] & 0xFF);
    }
    
    public long readLong() {
        if (position + 8 > limit) throw new RuntimeException("ByteBuffer out of index");
        // Each byte is masked as a long before shifting, so no sign bits spill into the higher
        // positions.
        return ((data[position++] & 0xFFL) << 56) |
               ((data[position++] & 0xFFL) << 48) |
               ((data[position++] & 0xFFL) << 40) |
               ((data[position++] & 0xFFL) << 32) |
               ((data[position++] & 0xFFL) << 24) |
               ((data[position++] & 0xFFL) << 16) |
               ((data[position++] & 0xFFL) << 8) |
               (data[position++] & 0xFFL);
    }
    
    public String readString() {
        // The prefix is consumed before the body is checked against limit, so a truncated body
        // throws after position has already moved past the prefix.
        final int len = readLength();
        if (position + len > limit) throw new RuntimeException("ByteBuffer out of index");
        String res = decodeRange(data, position, len);
        position += len;
        return res;
    }

    /**
     * Values 0..127 take one byte, and a first byte with the high bit set starts a 4-byte form.
     * Example: 300 arrives as 80 00 01 2C; b = 0x80 gives (b ^ 0x80) << 24 = 0, and the next three
     * bytes give 0x012C = 300.
     */
    public int readLength() {
        byte b = readByte();
        if (b >= 0) {
        	return b;
        }
        else {
            // readByte already consumed the first byte, so three more are needed.
            if (position + 3 > limit) throw new RuntimeException("ByteBuffer out of index");
            return (b ^ 0x80) << 24 | 
                   ((data[position++] & 0xFF) << 16) |
                   ((data[position++] & 0xFF) << 8) |
                   (data[position++] & 0xFF);
        }
    }
    
    public void writeBytes(byte[] buf) {
    	// Writes are bounded by the array size, which grows as needed, and never by limit.
    	ensureCapacity(buf.length);
        System.arraycopy(buf, 0, data, position, buf.length);
        position += buf.length;
    }

    public void writeByte(byte value) {
    	ensureCapacity(1);
        data[position++] = value;
    }

    public void writeUnsignedByte(int value) {
    	ensureCapacity(1);
        data[position++] = (byte) value;
    }

    /**
     * Big-endian, high byte first, matching readShort.
     */
    public void writeShort(short value) {
    	ensureCapacity(2);
    	int u = value & 0xFFFF;
        data[position++] = (byte) (u >>> 8);
        data[position++] = (byte) u;
    }

    public void writeUnsignedShort(int value) {
    	ensureCapacity(2);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public void writeChar(char value) {
    	ensureCapacity(2);
    	int u = value & 0xFFFF;
        data[position++] = (byte) (u >>> 8);
        data[position++] = (byte) u;
    }

    public void writeMedium(int value) {
    	ensureCapacity(3);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }
    
    public void writeInt(int value) {
    	ensureCapacity(4);
        data[position++] = (byte) (value >>> 24);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }
    
    public void writeLong(long value) {
    	ensureCapacity(8);
        data[position++] = (byte) (value >>> 56);
        data[position++] = (byte) (value >>> 48);
        data[position++] = (byte) (value >>> 40);
        data[position++] = (byte) (value >>> 32);
        data[position++] = (byte) (value >>> 24);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }
    
    public void writeString (String s) {
    	// The prefix counts characters, which equals the byte count because BYTE_TABLE maps each
    	// char to exactly one byte.
    	int l = s.length();
    	writeLength(l);
    	ensureCapacity(l);
        for (int i = 0; i < l; ++i) {
            char c = s.charAt(i);
            data[position++] = BYTE_TABLE[c];
        }
    }

    /**
     * Writes the form readLength expects: below 0x80 one byte, otherwise four bytes with the top
     * bit as a flag, so 200 becomes 80 00 00 C8.
     */
    public void writeLength(int value) {
    	int bytesNeeded = lengthFieldSize(value);
    	ensureCapacity(bytesNeeded);
    	if (value < 0x80) {
    		writeUnsignedByte(value);
    	}
    	else {
    		writeInt(value | 0x80000000);
    	}
    }
   
    /**
     * Mirrors the two forms of writeLength, so callers can size a buffer in advance.
     */
    public static int lengthFieldSize(int value) {
    	return value < 0x80 ? 1 : 4;
    }
    
    /**
     * Total bytes writeString produces: "abc" needs 3 + 1 = 4, and a 200-character string needs
     * 200 + 4 = 204.
     */
    public static int stringSize(String s) {
    	int l = s.length();
    	return l + lengthFieldSize(l);
    }

    /**
     * Decodes the whole array with no length prefix.
     */
    public static String bytesToString(byte[] data) {
        return new String(decodeChars(data, 0, data.length));
    }
    
    private static String decodeRange(byte[] data, int start, int len) {
        return new String(decodeChars(data, start, len));
    }
    
    private static char[] decodeChars(byte[] data, int start, int len) {
        char[] res = new char[len];
        for (int i = 0; i < len; ++i) {
            // Masking maps negative bytes into 0..255 for the table lookup.
            int l = data[start + i] & 0xFF;
            res[i] = CHAR_TABLE[l];
        }
        return res;
    }
    
    /**
     * Encodes with no length prefix, one byte per char.
     */
    public static byte[] encodeString(String s) {
    	int l = s.length();
        byte[] res = new byte[l];
    	for (int i = 0; i < l; ++i) {
            char c = s.charAt(i);
            res[i] = BYTE_TABLE[c];
        }
    	return res;
    }

    /**
     * Grows to at least double the current size, e.g. capacity 16 at position 14 needing 4 becomes
     * max(32, 18) = 32. Only bytes before position are copied, and limit moves to the new
     * capacity.
     */
    private void ensureCapacity(int bytesNeeded) {
		if (position + bytesNeeded > data.length) {
			int newLength = Math.max(data.length << 1, position + bytesNeeded);
			byte[] newArray = new byte[newLength];
			System.arraycopy(data, 0, newArray, 0, position);
			data = newArray;
			limit = newLength;
		}
	}
	
    /**
     * Summary of position, limit and array length, for debugging.
     */
    @Override
    public String toString() {
    	return "pos=" + position + ", limit=" + limit + ", len=" + data.length;
    }
}
