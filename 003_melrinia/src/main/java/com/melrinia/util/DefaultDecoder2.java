package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A default Decoder implementation.
 * <p>
 * This decoder accepts only bit string elements, both primitive and
 * constructed.
 */
public class DefaultDecoder2 implements Decoder2 {

	/**
	 * Returns <strong>true</strong> in the case when the tag is a type of a bit
	 * string.
	 * 
	 * @param tag
	 *            checked tag
	 * @return true if this is the bit string tag
	 */
	@Override
	public boolean matchesTag(Asn1Tag tag) {
		return BitString.TAG.equals(tag);
	}

	/**
	 * Reads new DER-encoded element from this stream.
	 * 
	 * @param stream
	 *            <strong>InputStream</strong> that holds encoded data.
	 * @return new decoded element (currently this is a BitString).
	 */
	@Override
	public TaggedEncodable decode(InputStream stream) throws DecodingException,
			IOException {
		return decode(BitString.TAG, stream);
	}

	/**
	 * Decodes a bit string element with the given tag.
	 * 
	 * @param tag
	 *            expected tag of the element
	 * @param stream
	 *            {@link InputStream} where decoded data is placed
	 * @return {@link TaggedEncodable}
	 * @throws IOException
	 *             read errors
	 * @throws DecodingException
	 *             decoding errors
	 */
	@Override
	public TaggedEncodable decode(Asn1Tag tag, InputStream stream)
			throws DecodingException, IOException {

		try {
			Asn1Object asn1Object = new Asn1Object(stream);
			asn1Object.checkTag(tag);
			// A length of -1 marks the constructed form, whose segments run until an
			// end-of-contents element.
			if (asn1Object.getLength() == -1) {
				// The string is a concatenation of several smaller segments.
				// The final padBits do not have to be zero.
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				DefaultDecoder2 decoder = new DefaultDecoder2();
				int padBits = 0;
				while (true) {
					Asn1Object header = Asn1Object.decodeFrom(stream);
					if (header.isEndOfContents()) {
						break;
					}
					// padBits still holds the previous segment's unused-bit count, so nonzero here
					// means that segment was not the last.
					if (padBits != 0) {
						throw new DecodingException("Element of constructed BIT STRING has nonzero unused bits, but is not\n"
								+ "the last element of the construction.");
					}
					// Each segment is decoded as a bit string by recursion.
					BitString s = (BitString) decoder.decode(stream);
					content.write(s.getBytes());
					padBits = s.getPadBits();
				}
				// Read the closing element.
				new Asn1Object(stream);
				return new BitString(content.toByteArray(), padBits);
			} else {
				// The string is a primitive type string.
				int padBits = stream.read();
				// -1 means the stream ended before the unused-bits byte.
				if (padBits == -1) {
					throw new UnexpectedEndOfFileException();
				} else if (padBits < 0 || padBits > 7) {
					throw new DecodingException("Unused bits not in range [0,7]");
				} else if (asn1Object.getLength() == 1 && padBits != 0) {
					throw new DecodingException("Empty BIT STRING has nonzero unused bits");
				} else {
					// The length counts the unused-bits byte too, so a length of 5 gives 4 content
					// bytes.
					byte[] content = new byte[(int) asn1Object.getLength() - 1];
					BerUtil.readFully(content, stream);
					return new BitString(content, padBits);
				}
			}
		} catch (DecodingException e) {
			// Every decoding failure is rethrown with the element name; a failure in a nested
			// segment is wrapped once per level.
			throw new DecodingException(e, "ASN1BitString");
		}
	}

}
