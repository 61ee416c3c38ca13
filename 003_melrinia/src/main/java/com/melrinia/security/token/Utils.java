/*
 * Static helpers for token code: a truncated digest built through the gepard CryptoFactory,
 * big-endian conversions between int or long values and byte arrays, in-place byte reversal,
 * cp1251 string encoding, and hex encoding and decoding. The methods share no state apart from two
 * byte masks. Each conversion pair undoes the other: getBytesFromInt with getIntValue,
 * getBytesFromLong with getLongValue, and long2byte with byte2long.
 */
package com.melrinia.security.token;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;

import java.io.UnsupportedEncodingException;

public class Utils {

	/**
	 * Throws so the class can't be instantiated, even through a subclass, since every subclass
	 * constructor has to call this one.
	 */
	protected Utils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Masks applied to a byte before shifting so its sign bit is not extended: byte -1 masked
	 * gives 255, not -1.
	 */
	private static final int INT_MASK = 0xFF;
	private static final long LONG_MASK = 0xFFL;

	/**
	 * Runs data through a freshly initialised digest engine and keeps the first compressCodeLength
	 * bytes of the result. Lengths above 32 are rejected before any digest work, and a negative
	 * length fails at the array allocation.
	 */
	private static byte[] getCompressedCode(final byte[] data, final int compressCodeLength) {
		if (compressCodeLength > 32)
			throw new IllegalArgumentException("Error: wrong compressor argument length.");
		final Digest compressor = CryptoFactory.getInstance().getDigestEngine();
		// The engine is initialised with a new 32-byte array on every call, so equal data always
		// gives equal codes.
		final byte[] iv = new byte[32];
		compressor.init(iv);
		compressor.update(data);
		final byte[] hash = compressor.doFinal();
		final byte[] ret = new byte[compressCodeLength];
		System.arraycopy(hash, 0, ret, 0, compressCodeLength);
		return ret;
	}

	public static byte[] getCompressed8(final byte[] data) {
		return getCompressedCode(data, 8);
	}

	public static byte[] getCompressed32(final byte[] data) {
		return getCompressedCode(data, 32);
	}

	public static void swapByteOrder(final byte[] data, final int startPos, final int length) {
		byte tmp;
		// Reverses the length bytes that begin at startPos, swapping pairs up to the
		// midpoint of that range.
		for (int i = 0; i < length / 2; ++i) {
			tmp = data[startPos + i];
			data[startPos + i] = data[startPos + length - i - 1];
			data[startPos + length - i - 1] = tmp;
		}
	}

	/**
	 * Big-endian: array[0] becomes the top byte, so {0x01,0x02,0x03,0x04} gives 0x01020304. Any
	 * length but 4 throws IllegalStateException.
	 */
	public static int getIntValue(final byte[] array) {
		if (array.length != 4)
			throw new IllegalStateException("Wrong bytes length");
		int result = 0;
		for (int i = 0; i < 4; ++i)
			result = result | ((array[i] & INT_MASK) << (8 * (3 - i)));
		return result;
	}

	/**
	 * Writes the int top byte first, and the cast keeps only the low 8 bits of each shift, so
	 * 0x01020304 gives {1,2,3,4}.
	 */
	public static byte[] getBytesFromInt(final int value) {
		final byte[] result = new byte[4];
		for (int i = 0; i < 4; ++i)
			result[i] = (byte) (value >> (8 * (3 - i)));
		return result;
	}

	/**
	 * Same big-endian assembly as getIntValue over 8 bytes. LONG_MASK makes the masked byte a
	 * long, so shifts of 32 to 56 bits don't wrap as int shifts would.
	 */
	public static long getLongValue(final byte[] array) {
		if (array.length != 8)
			throw new IllegalStateException("Wrong bytes length");
		long result = 0;
		for (int i = 0; i < 8; ++i)
			result = result | ((array[i] & LONG_MASK) << (8 * (7 - i)));
		return result;
	}

	public static byte[] getBytesFromLong(final long value) {
		final byte[] result = new byte[8];
		for (int i = 0; i < 8; ++i)
			result[i] = (byte) (value >> (8 * (7 - i)));
		return result;
	}

	/**
	 * Encodes with cp1251, and only if the JVM lacks that charset does it fall back to the
	 * platform default encoding.
	 */
	public static byte[] getBytesFromString(final String s) {
		try {
			return s.getBytes("cp1251");
		} catch(UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Two uppercase hex digits per byte, zero-padded, e.g. {0x0A,(byte)0xFF} gives "0AFF"; a null
	 * array gives null.
	 */
	public static String bytes2hex(final byte[] b) {
		if(null==b)
			return null;
		final StringBuffer result = new StringBuffer(b.length<<1);

		for( int i = 0; i < b.length; ++i) {
			final String s = Integer.toHexString(b[i] & 0xff);

			if(s.length()==1)
				result.append('0');

			result.append(s);
		}

		return result.toString().toUpperCase();
	}

	/**
	 * Reads 8 bytes from offset as a big-endian long: i counts from the low end, so b[offset+7]
	 * lands in bits 0-7 and b[offset] in bits 56-63, the reverse of long2byte.
	 */
	public static long byte2long( final byte[] b, final int offset) {
		long result = 0;
		for( int i = 0; i < 8; ++i)
			result |= ((long)(b[offset + (7 - i)]) & 0xFF) << (i << 3);

		return result;
	}

	/**
	 * Преобразует long в его байтовое представление по со стандарту Big Endian
	 * (старший байт первый)
	 *
	 * @param value значение
	 * @param b байты, куда записывается результат преобразования
	 * @param offset номер байты в массиве, с которого надо записать результат
	 */
	public static void long2byte( long value, final byte[] b, final int offset) {
		b[ offset + 7] = (byte)value; value >>= 8;
		b[ offset + 6] = (byte)value; value >>= 8;
		b[ offset + 5] = (byte)value; value >>= 8;
		b[ offset + 4] = (byte)value; value >>= 8;
		b[ offset + 3] = (byte)value; value >>= 8;
		b[ offset + 2] = (byte)value; value >>= 8;
		b[ offset + 1] = (byte)value; value >>= 8;
		b[ offset + 0] = (byte)value;
	}

	/** преобразует байты в символьное представление в шестнадцатиричной форме */
	public static String toHex( final byte[] bytes) {
		// Unlike bytes2hex, this gives lowercase digits and dereferences bytes directly, so null
		// throws; an empty array gives an empty string.
		final StringBuffer str = new StringBuffer();
		final int len = bytes.length;
		if( len != 0) {
			String st = Integer.toHexString( bytes[0] & 0x000000ff);
			if( st.length() == 1)
				str.append( '0');
			str.append( st);
		}
		for( int i = 1; i < len; ++i) {
			String st = Integer.toHexString( bytes[i] & 0x000000ff);
			if( st.length() == 1)
				str.append( '0');
			str.append( st);
		}
		return  str.toString();
	}

	/** преобразует из символьного 16-чного представления в байты */
	public static byte[] fromHex( final String str) {
		// Reads two characters per byte. With an odd length the last character is ignored, and a
		// non-hex pair makes Integer.parseInt throw NumberFormatException.
		byte[] res = new byte[str.length() / 2];
		for( int i = 0; i < res.length; ++i)
			res[i] = (byte)Integer.parseInt( str.substring( 2 * i, 2 * i + 2), 16);
		return  res;
	}

}
