package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagClass;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.Asn1Object;

import static java.lang.Math.max;
import static java.lang.System.arraycopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;

/**
 * ASN.1 BIT STRING value. The content bytes are kept MSB-first, and padBits (0..7) counts the
 * unused low bits of the last byte.
 */
public final class BitStringValue
		extends EncodableBase {

    public static final Asn1Tag TYPE = new Asn1Tag(Asn1Tag.UNIVERSAL, 3L);
    /**
     * encode() always writes the primitive form, even for values that were read from a constructed
     * encoding.
     */
    private static TagClass encoding = TagClass.PRIMITIVE;
    public static final Decoder2 parser = new ByteArrays();

    private final byte[] data;
    /**
     * Always 0..7, and always 0 when data is empty; both constructors enforce this.
     */
    private final int padBits;

	/**
	 * Compares the stored bytes as they are, including any unused trailing bits. encode() clears
	 * those bits in place, so the result can change after encoding.
	 */
	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof BitStringValue)) {
			return false;
		}
		BitStringValue that = (BitStringValue) o;
		return this.padBits == that.padBits && Arrays.equals(this.data, that.data);
	}

    /**
     * Codec for BIT STRING. It also carries static array helpers that do not depend on the codec
     * state.
     */
    public static class ByteArrays implements Decoder2 {
		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			return TYPE.equals(tag);
		}

		@Override
		public final TaggedEncodable decode(InputStream is) throws DecodingException, IOException {
			return decode(TYPE, is);
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag expected, InputStream is) throws DecodingException, IOException {
			try {
				Asn1Object asn1 = new Asn1Object(is);
				asn1.checkTag(expected);
				// A length of -1 means indefinite length. The content is a series of nested BIT
				// STRING segments ended by an end-of-contents marker.
				if (asn1.getLength() == -1L) {
					// Constructed BIT STRING
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ByteArrays parser = new ByteArrays();
					Asn1Object asn1s;
					int unusedBits = 0;
					do {
						// Peek rather than read, so the end-of-contents marker is still in the
						// stream when the loop exits.
						asn1s = Asn1Object.decodeFrom(is);
						if (asn1s.isEndOfContents()) {
							break;
						}
						// unusedBits is still the value from the previous segment. Only the final
						// segment may leave bits unused.
						if (unusedBits != 0) {
							throw new DecodingException("Element of constructed BIT STRING has nonzero unused bits, but is not\n" +
									"the last element of the construction.");
						}
						// Segments are parsed against the universal BIT STRING tag, not against
						// 'expected'.
						BitStringValue part = (BitStringValue) parser.decode(is);
						baos.write(part.getBytes());
						unusedBits = part.getPadBits();
					} while (!asn1s.isEndOfContents());

					// consume the end-of-contents marker
					new Asn1Object(is);
					// The last segment's unused-bit count applies to the concatenation. An empty
					// construction gives empty data with 0 unused bits.
					return new BitStringValue(baos.toByteArray(), unusedBits);
				} else {
					// Normal BIT STRING
					long contentLength = asn1.getLength();
					// At least one octet is needed for the unused-bits count. The upper bound
					// keeps the int cast below from overflowing.
					if (contentLength < 1L || contentLength > Integer.MAX_VALUE) {
						throw new DecodingException("Invalid BIT STRING length: " + contentLength);
					}
					int unusedbits = is.read();
					if (unusedbits == -1) throw new DecodingException("Unexpected end of data");
					if (unusedbits < 0 || unusedbits > 7) throw new DecodingException("Unused bits not in range [0,7]");
					// A single content octet with a nonzero count is rejected here, before the
					// constructor would throw NumberFormatException.
					if (contentLength == 1L && unusedbits != 0) throw new DecodingException("Empty BIT STRING has nonzero unused bits");
					byte[] bytes = readContent(is, (int) contentLength - 1);
					return new BitStringValue(bytes, unusedbits);
				}
			} catch (DecodingException allowed) {
				// Adds the type name to the message and rethrows.
				throw new DecodingException(allowed, "ASN1BitString");
			}
		}

		/**
		 * Reads in chunks of at most 8192 bytes, so a large declared length only allocates as data
		 * actually arrives. A length of 0 returns an empty array without reading. Early end of
		 * stream throws UnexpectedEnd.
		 */
		private static byte[] readContent(InputStream is, int length) throws DecodingException, IOException {
			int chunk = Math.min(length, 8192);
			ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
			byte[] buf = new byte[chunk];
			int remaining = length;
			while (remaining > 0) {
				int n = is.read(buf, 0, Math.min(buf.length, remaining));
				if (n < 0) {
					throw new DecodingException("Unexpected end of data");
				}
				out.write(buf, 0, n);
				remaining -= n;
			}
			return out.toByteArray();
		}

		/** Little-endian helper methods. */
		public static int readIntLE (byte[] a, int i) {
			// a[i] is the least significant byte. The top byte needs no mask because shifting by
			// 24 drops the sign extension. Example: 01 02 03 04 gives 0x04030201. Needs i + 3 <
			// a.length.
			return (a[i++] & 0xff) | ((a[i++] & 0xff) << 8) |
					((a[i++] & 0xff) << 16) | (a[i] << 24);
		}

		/** Little-endian helper methods. */
		public static void writeIntLE(int value, byte[] ar, int i) {
			// Inverse of readIntLE: the low byte goes to ar[i].
			ar[i + 0] = (byte)value;
			ar[i + 1] = (byte)(value >> 8);
			ar[i + 2] = (byte)(value >> 16);
			ar[i + 3] = (byte)(value >> 24);
		}

		/** Little-endian helper method. */
		public static int getAlignedLength(int numBytes) {
			// 0 and anything above 20 map to 0; otherwise the result is one more, e.g. 5 gives 6.
			return (numBytes == 0) || (numBytes > 20) ? 0 : numBytes + 1;
		}

		/** Little-endian helper method. Optimized. */
		public static void padLeft(int[] src, int[] dst) { // 0 <= src.length <= dst.length
			// Requires src.length <= dst.length. src is right-aligned and the leading slots are
			// zeroed, e.g. {7} into length 3 gives {0,0,7}.
			int srcLength = src.length;
			int dstLength = dst.length;
			for (int i = dstLength - srcLength; --i >= 0;) {
				dst[i] = 0;
			}
			arraycopy(src, 0, dst, dstLength - srcLength, srcLength);
		}

		/** Little-endian helper method. */
		public static int[] cloneInts(int[] value) {
			int[] result = new int[value.length];
			arraycopy(value, 0, result, 0, result.length);
			return result;
		}

		/** Little-endian helper method. */
		public static byte[] cloneBytes(byte[] value) {
			byte[] result = new byte[value.length];
			arraycopy(value, 0, result, 0, result.length);
			return result;
		}

		/** Little-endian helper method.
		 * @return bigEnd positioned at the end of the new array. */
		public static byte[] padTo(byte[] buf, int length) {
			// Leading zero bytes are dropped before right-aligning. Example: {0,1,2} with length 4
			// gives {0,0,1,2}. More significant bytes than length makes arraycopy throw.
			int start = 0; // skip padding bytes
			while (start < buf.length && buf[start] == 0) {
				++start;
			}
			byte[] result = new byte[length];
			arraycopy(buf, start, result, result.length - buf.length + start, buf.length - start);
			return result;
		}

		/** Little-endian helper method. Optimized. */
		public static byte[] intsToBytes(int[] src, int length) {
			// src[0] is the most significant int, and each int is written high byte first from the
			// end of the result. Example: {0x01020304} with length 6 gives {0,0,1,2,3,4}. Bytes
			// that do not fit are dropped.
			byte[] result = new byte[length];
			byte[] bigEnd = result;
			int[] litEnd = src;
			int bigIndex = bigEnd.length - 1;
			int litIndex = litEnd.length - 1;
			while (litIndex > 0 && bigIndex >= 3) {
				int v = litEnd[litIndex--];
				bigEnd[bigIndex--] = (byte) v;
				bigEnd[bigIndex--] = (byte) (v >>> 8);
				bigEnd[bigIndex--] = (byte) (v >>> 16);
				bigEnd[bigIndex--] = (byte) (v >> 24);
			}
			// Writes the remaining int (src[0], or the last int when length < 4) one byte at a
			// time until the front is reached.
			for (int shift = 0; bigIndex >= 0 && shift < 32; shift += 8) {
				bigEnd[bigIndex--] = (byte) (litEnd[litIndex] >>> shift);
			}
			while (bigIndex >= 0) {
				bigEnd[bigIndex--] = 0;
			}
			return result;
		}

		/** Little-endian helper method. Optimized. */
		public static int[] bytesToInts(byte[] bigEnd, int numInts) {
			int bigIndex = 0;
			int bigLength = bigEnd.length;
			while (bigIndex < bigLength && bigEnd[bigIndex] == 0) {
				++bigIndex; // skip leading zeroes.
			}
			int numBytes = bigLength - bigIndex;
			// Rounds significant bytes up to whole ints, e.g. 5 bytes need 2 ints. numInts can
			// only enlarge this.
			int minInts = numBytes + 3 >>> 2;
			int[] result = new int[max(numInts, minInts)];
			bytesToIntsInto(bigEnd, result);
			return result;
		}

		/** Little-endian helper method. Optimized. */
		public static void bytesToIntsInto(byte[] bigEnd, int[] result) {
			// Fills from the end four bytes at a time while more than four remain. The last 1..4
			// bytes go into result[litIndex]. Every slot is overwritten, so result need not be
			// cleared first. Bytes beyond the capacity of result are dropped.
			int litIndex = result.length - 1;
			int bigIndex = bigEnd.length - 1;
			while (bigIndex >= 4 && litIndex >= 0) {
				result[litIndex--] = (bigEnd[bigIndex] & 0xff) | ((bigEnd[bigIndex - 1] & 0xff) << 8)
						| ((bigEnd[bigIndex - 2] & 0xff) << 16) | ((bigEnd[bigIndex - 3] & 0xff) << 24);
				bigIndex -= 4;
			}
			if (litIndex >= 0) {
				for (int i = 0; i <= litIndex; i++) { // zero the remaining ints
					result[i] = 0;
				}
				for (int shift = 0; bigIndex >= 0; bigIndex--, shift += 8) {
					result[litIndex] |= (bigEnd[bigIndex] & 0xff) << shift;
				}
			}
		}

		/** Pseudo-bigint helper method. **/
		public static int significantIntCount(int[] value) {
			// Leading zeros are skipped but the last int is always counted. {0,0,5} and {0,0} both
			// give 1; an empty array gives 0.
			int i = 0;
			int limit = value.length - 1;
			while (i < limit && value[i] == 0) ++i;
			return limit + 1 - i;
		}

		/** Pseudo-bigint helper method. **/
		public static int significantByteCount(byte[] value) {
			// Same rule as significantIntCount, applied to bytes.
			int i = 0;
			int limit = value.length - 1;
			while (i < limit && value[i] == 0) ++i;
			return limit + 1 - i;
		}

		/** Helper method. */
		public static void clearLongs(long[] v) {
			// A null array is ignored.
			if (v != null) {
				for (int i = v.length; --i >= 0;) {
					v[i] = 0;
				}
			}
		}

		/** Helper method. */
		public static void clearInts(int[] v) {
			if (v != null) {
				for (int i = v.length; --i >= 0;) {
					v[i] = 0;
				}
			}
		}

		/** Helper method. */
		public static void clearBytes(byte[] v) {
			if (v != null) {
				for (int i = v.length; --i >= 0;) {
					v[i] = 0;
				}
			}
		}
	}

    /** Constructs a BitStringValue from the given bytes and unused bit
     *  count.
     *
     *  <p> You can think of 'bytes' as being the end result of the
     *  conversion of the BIT STRING (that is, the concatenation of
     *  the bits of the original string (from most significant bit to
     *  least significant bit). */
    public BitStringValue(byte[] bytes, int padBits) {
		// The unused-bit count must be 0..7, and an empty string cannot have unused bits;
		// violations throw NumberFormatException.
		if (padBits < 0 || padBits > 7) {
			throw new NumberFormatException();
		}
		if (bytes.length == 0 && padBits != 0) {
			throw new NumberFormatException();
		}
		this.data = BerUtil.copy(bytes);
		this.padBits = padBits;
	}

    /** Creates an ASN1BitString from the given 'bitset' considering
     *  the first 'bitCount' bits.
     */
    public BitStringValue(BitSet bitset, int bitCount) {
		// bitset.size() is the allocated capacity, not the highest set bit.
		if (bitCount < 0 || bitCount > bitset.size()) {
			throw new NumberFormatException();
		}
		// Example: bitCount 10 gives 2 bytes with 6 unused bits.
		data = new byte[(bitCount + 7) / 8];
		padBits = (data.length << 3) - bitCount;
		AnyValue.Asn1ParamsParser.assertTrue(padBits >= 0 && padBits <= 7);

		for (int i = 0; i < bitCount; ++i) {
			if (bitset.get(i)) {
				// Bit i goes to byte i/8, most significant bit first. Bit 9 sets 0x40 in data[1].
				data[i / 8] |= 128 >>> (i % 8);
			}
		}
	}

    /** Returns the bytes that have been read or used to build this BitStringValue. */
    public final byte[] getBytes() {
		return BerUtil.copy(data);
	}

    /** Converts this BitStringValue back into a BitSet. */
    public final BitSet toBitSet() {
		BitSet res = new BitSet();
		// Unused trailing bits are never copied into the result.
		int bitCount = (data.length << 3) - padBits;
		for (int i = 0; i < bitCount; ++i) {
			if ((data[i / 8] & (128 >>> (i % 8))) == 0) {
				res.clear(i);
			} else {
				res.set(i);
			}
		}
		return res;
	}

    /** Converts this BitStringValue into a boolean array. The length of
     * the array returned will be '8 * data.length - padBits'.
     */
    public final boolean[] toBooleanArray() {
		boolean[] res = new boolean[(data.length << 3) - padBits];
		for (int i = 0; i < res.length; ++i) {
			if ((data[i / 8] & (128 >>> (i % 8))) != 0) {
				res[i] = true;
			}
		}
		return res;
	}

    /** Gets the number of unused bits. */
    public final int getPadBits() {
		return padBits;
	}

	@Override
	public final Asn1Tag getTag() {
		return TYPE;
	}

	public static BitStringValue fromBytes(byte[] bytes) throws DecodingException {
		return (BitStringValue) BerUtil.decode(parser, bytes);
	}

	@Override
	public final void encode(Asn1Tag expected, OutputStream os) throws IOException {
    	// Ensure that any non-significant bits are 0.
		if (data.length > 0) {
			// Modifies data in place. With 3 unused bits the mask is 0xF8.
			data[data.length - 1] &= (byte) ((0xff << padBits) & 0xff);
		}
		int unused = padBits;
		int length = data.length;
		// The content length is one more than the data length because of the leading unused-bits
		// octet. The caller's tag is written, so implicit tagging works.
		Asn1Object asn1 = new Asn1Object(expected, encoding, length + 1);
		asn1.encodeTo(os);
		os.write(unused);
		os.write(data, 0, length);
	}
}
