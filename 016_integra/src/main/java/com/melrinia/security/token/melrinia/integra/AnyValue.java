/*
 * Keeps an ASN.1 value of unknown type as stored bytes plus its tag, so it can be written back
 * unchanged or decoded later with a concrete decoder. The nested Asn1ParamsParser reads such
 * values from a stream in both the definite-length and the indefinite-length form. It also carries
 * the static byte helpers that AnyValue itself uses: copy, encode to an array, decode from an
 * array, and fail. The byte array is copied when it comes in and again when encode() hands it out,
 * so callers never share the array held by the instance.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.Asn1Object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Произвольное ASN.1 значение (ANY), хранимое в закодированном виде вместе с тегом.
 * 
 */
public final class AnyValue extends EncodableBase {

	public static final Decoder2 PARSER = new Asn1ParamsParser();

	/**
	 * Both encode methods write these bytes to the output as they are, adding no tag or length of
	 * their own.
	 */
	private byte[] encoded;

	private Asn1Tag tag;

	public AnyValue(Asn1Tag tag, byte[] encoding) {
		this.encoded = Asn1ParamsParser.copy(encoding);
		this.tag = tag;
	}

	@Override
	public final Asn1Tag getTag() {
		return tag;
	}

	/**
	 * Возвращает фрагмент байт, задающий эту структуру
	 */
	public final byte[] encode() {
		return Asn1ParamsParser.copy(encoded);
	}

	/**
	 * Парсит поток байт и возвращает структуру AnyValue
	 * 
	 * @param derData
	 *            DER-кодированное представление структуры
	 */
	public static AnyValue parse(byte[] derData) throws DecodingException {
		return (AnyValue) Asn1ParamsParser.decode(PARSER, derData);
	}

	@Override
	public final void encode(OutputStream os) throws IOException {
		os.write(encoded);
	}

	/**
	 * Декодирует хранимые байты указанным парсером
	 */
	public final TaggedEncodable decode(Decoder2 decoder) throws DecodingException {
		try {
			// Decoding reads from a fresh stream over the stored bytes, so the instance is left
			// unchanged and can be decoded again with another decoder.
			return decoder.decode(new ByteArrayInputStream(encoded));
		} catch (IOException ex) {
			// A byte array stream gives no IOException in normal use, so this path goes through
			// fail, which throws a TokenRuntimeException; the return after it is never reached.
			Asn1ParamsParser.fail("IOException while reading from byte array input stream");
			return null;
		}
	}

	@Override
	public final void encode(Asn1Tag tag, OutputStream os) throws IOException {
		// Only the value's own tag is accepted; any other tag fails with a TokenRuntimeException,
		// since the stored bytes are written as they are and cannot be re-tagged.
		if (!tag.equals(this.tag)) {
			Asn1ParamsParser.fail("No implicit tags allowed for ASN1Any");
		}
		os.write(encoded);
	}

	public static class Asn1ParamsParser implements Decoder2 {
		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			// Matches every tag, which lets it serve as an optional element or a set element of
			// any type.
			return true;
		}

		@Override
		public final TaggedEncodable decode(InputStream is) throws DecodingException, IOException {
			try {
				Asn1Object stream = Asn1Object.decodeFrom(is);
				// A length of -1 marks the indefinite form, which the else branch handles.
				if (stream.getLength() != -1) {
					long length = stream.getEncodedLength();
					// Rejects lengths that do not fit in an int, because readContents takes an
					// int; for example 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647)
					// and throws.
					if (length < 0 || length > Integer.MAX_VALUE) {
						throw new DecodingException("Invalid length in ASN1Any");
					}
					byte[] data = Asn1ParamsParser.readContents(is, (int) length);
					return new AnyValue(stream.getTag(), data);
				} else {
					// неопределённая длина: читаем вложенные элементы до END_OF_CONTENTS
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Each nested element is read by a fresh parser and appended; the loop ends
					// after appending the element whose tag equals Asn1Tag.ZERO, so that end
					// marker stays in the collected bytes.
					stream = new Asn1Object(is);
					baos.write(stream.encode());
					Decoder2 parser = new Asn1ParamsParser();
					while (true) {
						AnyValue any = (AnyValue) parser.decode(is);
						baos.write(any.encode());
						if (any.getTag().equals(Asn1Tag.ZERO)) {
							break;
						}
					}
					return new AnyValue(stream.getTag(), baos.toByteArray());
				}
			} catch (DecodingException e) {
				// Wraps the failure with the ASN1Any context so the error shows it arose inside an
				// ANY value.
				throw new DecodingException(e, "ASN1Any");
			}
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag implicitTag, InputStream stream) throws DecodingException {
			// Implicit tags are refused because an ANY value has no fixed tag that could be
			// replaced.
			throw new DecodingException("Implicit tag on ASN1Any");
		}

		public static byte[] encode(TaggedEncodable value) {
			return Asn1ParamsParser.encode(value.getTag(), value);
		}

		public static byte[] encode(Asn1Tag implicitTag, TaggedEncodable value) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				value.encode(implicitTag, os);
				return os.toByteArray();
			} catch (IOException ex) {
				Asn1ParamsParser.fail("Encoding to byte array gave IOException");
				return null;
			}
		}

		public static TaggedEncodable decode(Decoder2 parser, byte[] data) throws DecodingException {
			try {
				return parser.decode(new ByteArrayInputStream(data));
			} catch (IOException ex) {
				throw new DecodingException("Decoding from byte array gave IOException: " + ex.getMessage());
			}
		}

		private static byte[] readContents(InputStream is, int length) throws IOException {
			byte[] buffer = new byte[8192];
			// Reads in chunks of at most 8192 bytes and grows the output only as data arrives; a
			// length of 20000 takes reads of up to 8192, 8192 and 3616 bytes. A length of zero
			// returns an empty array, and a stream that ends early throws EOFException.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, buffer.length));
			int remaining = length;
			while (remaining > 0) {
				int read = is.read(buffer, 0, Math.min(buffer.length, remaining));
				if (read == -1) {
					throw new EOFException();
				}
				baos.write(buffer, 0, read);
				remaining -= read;
			}
			return baos.toByteArray();
		}

		public static void readFully(byte[] data, InputStream is) throws IOException {
			// The loop is needed because read may return fewer bytes than asked for; it stops once
			// data is full, or throws EOFException if the stream ends first.
			for (int count = 0; count < data.length;) {
				int read = is.read(data, count, data.length - count);
				if (read == -1) {
					throw new EOFException();
				}
				count += read;
			}
		}

		public static byte[] copy(byte[] data) {
			byte[] copy = new byte[data.length];
			System.arraycopy(data, 0, copy, 0, copy.length);
			return copy;
		}

		public static void assertTrue(boolean condition) {
			if (!condition) {
				throw new TokenRuntimeException("assertion failure!");
			}
		}

		public static void fail(String message) {
			throw new TokenRuntimeException("should not be reached: " + message);
		}
	}

	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof AnyValue)) {
			return false;
		}
		AnyValue otherAny = (AnyValue) other;
		// Two values are equal only when both the tag and the stored bytes match byte for byte.
		return tag.equals(otherAny.tag) && Arrays.equals(encoded, otherAny.encoded);
	}

	@Override
	public final int hashCode() {
		// The hash combines the tag with the bytes produced by encoding under the value's own tag,
		// which are the stored bytes, so it agrees with equals.
		return tag.hashCode() + Arrays.hashCode(Asn1ParamsParser.encode(this));
	}

}
