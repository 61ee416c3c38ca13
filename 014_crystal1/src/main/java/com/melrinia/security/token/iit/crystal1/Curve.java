package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.token.author.securetoken318.AbstractEncodable2;
import com.melrinia.security.token.author.securetoken318.Codec;
import com.melrinia.security.token.author.securetoken318.Encodable;
import com.melrinia.security.token.author.securetoken318.Tag;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an Encodable and always encodes it under the content's own tag, so the tag is fixed at
 * construction.
 */
public final class Curve extends AbstractEncodable2 {
	private final Tag typeId;

	private final Encodable content;

	/**
	 * Constructs a Curve object.
	 * 
	 * @param content
	 *            is the content of the curve
	 */
	public Curve(Encodable content) {
		this.typeId = content.getTag();
		this.content = content;
	}

	public Tag getTag() {
		return typeId;
	}

	public void encode(OutputStream s) throws IOException {
		content.encode(typeId, s);
	}

	/**
	 * Any tag other than the content's kind fails the assertion.
	 */
	public void encode(Tag tag, OutputStream s) throws IOException {
		AnyValue.Helpers.checkCondition(tag.equals(typeId));
		content.encode(typeId, s);
	}

	/**
	 * Collects the items of a sequence and holds array helpers.
	 */
	public static class Builder implements Codec {
		private final List items = new ArrayList();

		/**
		 * Adds the given item to the sequence under creation.
		 * 
		 * @param item
		 *            is the next encodable item of the sequence
		 */
		public void addItem(Codec item) {
			items.add(new ItemWrapper(item));
		}

		/**
		 * Wraps an item added to the sequence.
		 */
		static final class ItemWrapper {
			public ItemWrapper(Codec item) {
			}
		}

		/**
		 * Creates and returns a clone of the given array.
		 * 
		 * @param array
		 *            is assumed to be non-null (no check done)
		 * @return an array of the same size and type initialized with the same
		 *         values but definitely not the same array.
		 */
		public static int[] copyInts(int[] array) {
			int[] result = new int[array.length];
			System.arraycopy(array, 0, result, 0, result.length);
			return result;
		}

		/**
		 * Creates and returns a clone of the given array.
		 * 
		 * @param array
		 *            is assumed to be non-null (no check done)
		 * @return an array of the same size and type initialized with the same
		 *         values but definitely not the same array.
		 */
		public static byte[] copyBytes(byte[] array) {
			byte[] result = new byte[array.length];
			System.arraycopy(array, 0, result, 0, result.length);
			return result;
		}

		/**
		 * Transform a byte array into a byte array of the given length.
		 * 
		 * @param bytes
		 *            is a byte array
		 * @param length
		 *            is the desired length
		 * @return a byte array of the given length with the input byte array
		 *         right aligned and padded with zeros
		 */
		public static byte[] padToLength(byte[] bytes, int length) {
			// Skips leading zero bytes, then right-aligns the rest in length bytes; e.g. {0,0,5,6}
			// with length 3 gives {0,5,6}. Throws if the significant part is longer than length.
			int start = 0;
			while (start < bytes.length) {
				if (bytes[start] != 0x00) {
					break;
				}
				start++;
			}
			byte[] padded = new byte[length];
			System.arraycopy(bytes, start, padded, (length - bytes.length + start), bytes.length - start);
			return padded;
		}

		/**
		 * Copies a given array of big endian ordered ints to a new byte array
		 * with requested length. Copying is done by truncating or padding and
		 * byte encoding. The content is right aligned.
		 * 
		 * @param ints
		 *            is the array with the the big endian ints.
		 * @param length
		 *            is the size the output array has to have.
		 * @return the fine byte array from the truncated int array.
		 */
		public static byte[] encodeInts(int[] ints, int length) {
			// Fills from the least significant end four bytes per int, leaving ints[0] for the
			// partial loop so truncation keeps the low bytes; e.g. {1,2} with length 6 gives 00 01
			// 00 00 00 02.
			byte[] bytes = new byte[length];

			int idxInts = ints.length - 1;
			int idxBytes = bytes.length - 1;

			// Stops before ints[0] so the following loop can write only as many of its bytes as
			// still fit.
			while (idxInts > 0 && idxBytes >= 3) {
				int current = ints[idxInts--];

				bytes[idxBytes--] = (byte) current;
				bytes[idxBytes--] = (byte) (current >>> 8);
				bytes[idxBytes--] = (byte) (current >>> 16);
				bytes[idxBytes--] = (byte) (current >> 24);
			}

			// Throws on an empty ints array, since idxInts is then -1.
			for (int i = 0; idxBytes >= 0 && i < 32; i += 8) {
				bytes[idxBytes--] = (byte) (ints[idxInts] >>> i);
			}

			while (idxBytes >= 0) {
				bytes[idxBytes--] = 0;
			}

			return bytes;
		}

		/**
		 * Returns the length of big endian ints without the leading zeros.
		 * At least one int is always counted.
		 * 
		 * @param ints
		 *            is the array with the the big endian ints.
		 * @return the length without leading zeros.
		 */
		public static int significantLength(int[] ints) {
			// The last element is never skipped, so an all-zero array counts 1; e.g. {0,0,7} gives
			// 1 and {0,0} gives 1. Empty input gives 0.
			int length = 0;
			int end = ints.length - 1;

			while (length < end && ints[length] == 0) {
				length++;
			}

			return ++end - length;
		}

		/**
		 * Returns the length of big endian bytes without the leading zeroes.
		 * At least one byte is always counted.
		 * 
		 * @param bytes
		 *            is an array with bytes.
		 * @return the length without leading zeroes.
		 */
		public static int significantLength(byte[] bytes) {
			int length = 0;
			int end = bytes.length - 1;

			while (length < end && bytes[length] == 0) {
				length++;
			}

			return ++end - length;
		}

		/**
		 * Overwrites the given words with zeros; null is ignored.
		 * 
		 * @param words
		 *            are the data to clear.
		 */
		public static void clearLongs(long[] words) {
			if (words != null) {
				for (int index = words.length - 1; index >= 0; index--) {
					words[index] = 0L;
				}
			}
		}

	}
}
