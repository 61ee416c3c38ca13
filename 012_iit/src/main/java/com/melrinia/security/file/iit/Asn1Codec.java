package com.melrinia.security.file.iit;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.Gost3410DomainParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class Asn1Codec implements TypeReader {

	/**
	 * <p>
	 * Редуцирует большое число, заданное массивом байт bytes, по новому модулю.
	 * </p>
	 *
	 * <p>
	 * Если new_modulus {@code >}= bytes, то возвращает копию bytes. Иначе возвращает
	 * new bigint(bytes) {@code mod} new bigint(new_modulus).
	 * </p>
	 *
	 * @param bytes массив байт большого числа
	 * @param new_modulus массив байт нового модуля
	 * @return массив байт большого числа по модулю new_modulus
	 */
	public static byte[] reduceModulo(byte[] bytes, Gost3410DomainParams new_modulus) {
		// Both values are read as unsigned; the result is a copy, so the input is never changed.
		BigInteger x = new BigInteger(1, bytes);
		BigInteger modulus = new BigInteger(1, new_modulus.getOrder());

		byte[] result = bytes.clone();

		if (modulus.compareTo(x) < 0) {
			// toByteArray may add a leading zero byte or drop leading zeros, so the result length
			// can differ from the input length.
			result = x.mod(modulus).toByteArray();
		}

		return result;
	}

	/**
	 * Убирает старшие биты приватного ключа, чтобы он не получился больше
	 * модуля генерируемой кривой.
	 *
	 * @param d
	 *            массив байт — содержимое приватного ключа
	 * @param curve
	 *            кривая, на которой осуществляется генерация ключей
	 * @return массив, в первом приближении гарантированно меньший или равный
	 *         порядку подгруппы
	 */
	public static byte[] clearHighBits(byte[] d, DSTU4145ECParams curve) {
		// Finds the bit length of the curve order from its first non-zero byte; e.g. a leading
		// byte 0x05 with 31 bytes after it gives 31*8+3 = 251.
		d = d.clone();
		byte[] order = curve.getN();
		int len = 0;
		find_len: for (int i = 0; i < order.length; i++) {
			byte x = order[i];
			if (x != 0) {
				len = (order.length - i - 1) << 3;
				if (x < 8) {
					if (x < 2) {
						if (x <= 0) {
							// A negative byte has its top bit set, so it counts all 8 bits.
							if (x < 0) {
								len += 8;
							}
						} else {
							len += 1;
						}
					} else {
						if (x < 4) {
							len += 2;
						} else {
							len += 3;
						}
					}
				} else {
					if (x < 32) {
						if (x < 16) {
							len += 4;
						} else {
							len += 5;
						}
					} else {
						if (x < 64) {
							len += 6;
						} else {
							len += 7;
						}
					}
				} // x >= 8
				break find_len;
			}
		}
		// Keeps one bit fewer than the order, so the masked value is below the order. For 251
		// bits, len 250 and mask (1<<2)-1 = 3 on the top byte kept.
		len--;
		int ind = d.length - (len >>> 3) - 1;
		if (ind >= 0) {
			int mask = (1 << (len & 7)) - 1;
			// Zero mask means byte ind is cleared; every byte above index ind is cleared too.
			d[ind] &= mask;
			for (int i = 0; i < ind; i ++) {
				d[i] = 0;
			}
		}
		return d;
	}

	@Override
	public boolean accepts(TypeTag type) {
		return BitString.defaultTag.equals(type);
	}

	@Override
	public Encodable decode(InputStream stream) throws IOException {
		return decodeWithTag(BitString.defaultTag, stream);
	}

	/**
	 * Считывает BIT STRING из потока. Если длина строки не указана, считывает
	 * составную строку до маркера конца содержимого. Ненулевое число
	 * неиспользуемых битов допускается только у последнего элемента составной
	 * строки.
	 * 
	 * @return Значение BitString. Массив байт и число неиспользуемых битов
	 *         доступны из методов getBytes и getUnusedBits соответственно
	 */
	@Override
	public Encodable decodeWithTag(TypeTag tag, InputStream in) throws IOException {
		try {
			try {
				Asn1Reader length_reader = new Asn1Reader(in);
				length_reader.expectTag(tag);

				long len = length_reader.length();

				if (len != -1) {
					int unused_bits;
					
					unused_bits = in.read();

					// The unused-bits byte must be present and lie in 0 to 7; the data is length
					// minus that byte.
					if (unused_bits == -1) {
						throw new DecodingException.UnexpectedEndException();
					}
					
					if (unused_bits < 0 || unused_bits > 7) {
						throw new DecodingException("Unused bits not in range [0,7]");
					}

					byte[] data = new byte[(int)len-1];

					Asn1Util.StreamUtils.readFully(data, in);

					return new BitString(data, unused_bits);
				} else {
					// non-primitive bit string
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					Asn1Codec bst = new Asn1Codec();
					Asn1Reader identifier;
					int unused_bits = 0;

					// Constructed form: segments are concatenated until end-of-contents, and only
					// the last segment may have unused bits.
					while (true) {
						identifier = Asn1Reader.readHeader(in);

						if (identifier.isEndOfContents()) {
							break;
						}

						if (unused_bits != 0) {
							// A previous element had non-zero unused bits,
							// so it was not the last one
							throw new DecodingException("Element of constructed BIT STRING has "
								+ "nonzero unused bits, but is not\n"
								+ "the last element of the construction.");
						}

						BitString str = (BitString) bst.decode(in);

						out.write(str.getBytes());

						unused_bits = str.getUnusedBits();
					}
					// Consumes the rest of the end-of-contents marker after the loop exits.
					new Asn1Reader(in);
					return new BitString(out.toByteArray(), unused_bits);
				}
			} catch (DecodingException x) {
				throw new DecodingException(x, "ASN1BitString");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Считывает число int из массива байт в порядке следования "младший байт
	 * старший".
	 */
	public static int readIntLe(byte[] arr, int offset) {
		// The top byte is not masked, so its sign sets the sign of the result.
		return (0xff & arr[offset++]) | ((0xff & arr[offset++]) << 8)
				| ((0xff & arr[offset++]) << 16) | (arr[offset] << 24);
	}

	public static void copyRightAligned(int[] src, int[] dst) {
		int from_len = src.length;
		int to_len = dst.length;
		for (int i = 0, j = to_len-from_len; i < j; i ++) {
			dst[i] = 0;
		}
		System.arraycopy(src, 0, dst, to_len-from_len, from_len);
	}

	public static int[] copyInts(int[] src) {
		int[] dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public static byte[] copyBytes(byte[] src) {
		byte[] dst = new byte[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	/**
	 * Leading zeros are dropped before right-aligning; the significant bytes must fit in len or
	 * arraycopy throws.
	 */
	public static byte[] toFixedBytes(byte[] input, int len) {
		int iBegin = 0;
		while (iBegin < input.length && input[iBegin] == 0) {
			iBegin ++;
		}
		byte[] to = new byte[len];
		System.arraycopy(input, iBegin, to, len-input.length+iBegin, input.length-iBegin);
		return to;
	}

	public static byte[] intsToBytes(int[] x, int to_len) {
		byte[] to = new byte[to_len];
		intsToBytesInto(x, to);
		return to;
	}

	public static void intsToBytesInto(int[] from, byte[] out) {
		int to_len = out.length - 1;
		int from_len = from.length - 1;
		int from_ind = from_len, to_ind = to_len;

		// Fills four bytes per int from the end, leaving the first int for the partial tail;
		// missing high bytes become zero.
		while (from_ind > 0 && to_ind >= 3) {
			int current = from[from_ind --];
			out[to_ind --] = (byte) current;
			out[to_ind --] = (byte) (current >>> 8);
			out[to_ind --] = (byte) (current >>> 16);
			out[to_ind --] = (byte) (current >> 24);
		}
		int rshift = 0;
		for (; to_ind >= 0 && rshift < 32; rshift += 8) {
			out[to_ind --] = (byte) (from[from_ind] >>> rshift);
		}
		for (; to_ind >= 0; to_ind --) {
			out[to_ind] = 0;
		}
	}

	public static int[] bytesToInts(byte[] x, int to_len) {
		int b;
		int _len = x.length;
		for (b = 0; b < _len; b++) {
			if (x[b] != 0)
				break;
		}
		// Number of ints needed for the significant bytes, rounded up; e.g. 5 non-zero bytes give
		// (5+3)/4 = 2.
		int len = (_len - b + 3) >>> 2;
		to_len = to_len > len ? to_len : len;
		int[] out = new int[to_len];
		bytesToIntsInto(x, out);
		return out;
	}

	public static void bytesToIntsInto(byte[] from, int[] out) {
		int to_ind = out.length - 1, from_ind = from.length - 1;
		// Whole ints are taken only while more than four bytes remain; the leftover 1 to 4 bytes
		// are packed into the next slot and all higher slots are zeroed.
		while (from_ind >= 4 && to_ind >= 0) {
			out[to_ind --] = ((from[from_ind] & 0xFF)) | ((from[from_ind - 1] & 0xFF) << 8)
					| ((from[from_ind - 2] & 0xFF) << 16) | ((from[from_ind - 3] & 0xFF) << 24);
			from_ind -= 4;
		}

		if (to_ind >= 0) {
			for (int i = 0; i <= to_ind; i ++) {
				out[i] = 0;
			}
			int shift = 0;
			while (from_ind >= 0) {
				out[to_ind] |= (from[from_ind --] & 0xFF) << shift;
				shift += 8;
			}
		}
	}

	/**
	 * Counts significant ints or bytes, not bits; an all-zero array still returns 1.
	 */
	public static int significantIntCount(int[] x) {
		int _len = x.length-1;
		int len;
		for (len = 0; len < _len && x[len] == 0; len ++) { }
		return _len + 1 - len;
	}

	public static int significantByteCount(byte[] x) {
		int j;
		int _len = x.length-1;
		for (j = 0; j < _len && x[j] == 0; j ++) { }
		return _len + 1 - j;
	}

	public static void clearLongs(long[] arr) {
		if (arr != null) {
			for (int j = arr.length-1; j >= 0; j--) {
				arr[j] = 0;
			}
		}
	}

	public static void clearInts(int[] arr) {
		if (arr != null) {
			for (int j = arr.length-1; j >= 0; j--) {
				arr[j] = 0;
			}
		}
	}

	public static void clearBytes(byte[] arr) {
		if (arr != null) {
			for (int j = arr.length-1; j >= 0; j--) {
				arr[j] = 0;
			}
		}
	}

	/**
	 * Переворачиватель массивов байт.
	 * @param array массив байт для переворота
	 * @return перевернутый массив байт
	 */
	public static byte[] reverseBytes(byte[] array) {
		byte[] result = new byte[array.length];
		for (int i = 0; i < array.length; i ++) {
			result[result.length-i-1] = array[i];
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
