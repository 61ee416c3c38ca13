package com.melrinia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/*
 * Holds an ASN.1 value in its encoded form and decodes it on demand.
 */

public class Asn1Value extends EncodableBase {

	private Asn1Tag tag;

	private byte[] contents;

	private Asn1Object parsedValue;

	private byte[] contentBytes;

	public static final Decoder2 DECODER = new Asn1AnyDecoder();


	/**
	 * Equal when the tag and the full stored encoding match.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Asn1Value)) {
			return false;
		}
		Asn1Value other = (Asn1Value) o;
		return (tag.equals(other.tag) && Arrays.equals(contents, other.contents));
	}

	@Override
	public int hashCode() {
		return (getTag().hashCode() + Arrays.hashCode(BerUtil.getEncoded(this)));
	}

	/**
	 * Create an Asn1Value for the given data and tag
	 * 
	 * @param t the tag for this value
	 * @param b a byte array containing the contents of this value
	 */
	public Asn1Value(Asn1Tag t, byte[] b) {
		contents = BerUtil.copy(b);
		tag = t;
	}

	/**
	 * Create an Asn1Value from its encoding; the tag is read from the encoded data.
	 * 
	 * @param byteString the encoded value
	 */
	public Asn1Value(byte[] byteString) throws DecodingException {
		try {
			contents = BerUtil.copy(byteString);
			ByteArrayInputStream bais = new ByteArrayInputStream(byteString);
			// The tag comes from parsing the header at the start of the encoding. contents keeps
			// the whole encoding, header included.
			tag = (new Asn1Object(bais)).getTag();
		} catch (IOException e) {
			throw new SelectorParseException("IOException while creating ASN1Any: " + e);
		}
	}

	@Override
	public Asn1Tag getTag() {
		return tag;
	}

	/**
	 * Return a copy of the encoded data of this value.
	 * 
	 * @return the data for this ASN1Any
	 */
	public byte[] getEncodedBytes() {
		return BerUtil.copy(contents);
	}

	/**
	 * Get the parsed 'header' of the encoded value
	 * 
	 * @return the parsed 'header' of the encoded value
	 */
	public Asn1Object getParsedValue() throws DecodingException, IOException {
		// Parsed once and kept. getContentBytes may replace it with an equal parse.
		if (parsedValue == null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(contents);
			parsedValue = new Asn1Object(bis);
		}
		return parsedValue;
	}

	/**
	 * Return the contents that follow the header, checked against the length in the header unless that length is
	 * indefinite.
	 * 
	 * @return a copy of the contents of the inner object
	 */
	public byte[] getContentBytes() throws DecodingException {
		try {
			if (contentBytes == null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(contents);
				parsedValue = new Asn1Object(bis);
				// After the header is parsed, the stream holds only the contents. For example, a
				// 5-byte encoding with a 2-byte header leaves 3 bytes, which must match the header
				// length unless that length is indefinite (-1).
				contentBytes = new byte[bis.available()];
				if (contentBytes.length != parsedValue.getLength() && parsedValue.getLength() != -1L) {
					throw new DecodingException("Length of contents was not the same as the header predicted");
				}
				BerUtil.readFully(contentBytes, bis);
			}
			return BerUtil.copy(contentBytes);
		} catch (IOException e) {
			// A byte array stream does not raise IOException; the null return only satisfies the
			// compiler.
			Asn1Assert.unreachable("IOException reading from byte array");
			return null;
		}
	}

	/**
	 * Decode an Asn1Value from the given encoded bytes.
	 * 
	 * @param bytes the encoded value
	 * @return the decoded value
	 */
	public static Asn1Value decode(byte[] bytes) throws DecodingException {
		return (Asn1Value) BerUtil.decode(DECODER, bytes);
	}

	/**
	 * Decode the contents of this ASN1Value with the given decoder.
	 * 
	 * @param d the decoder
	 * @return the Java representation of the Asn1Encoded PDU in this ASN1Value
	 */
	public TaggedEncodable decodeWith(Decoder2 d) throws DecodingException {
		try {
			return d.decode(new ByteArrayInputStream(contents));
		} catch (IOException e) {
			Asn1Assert.unreachable("IOException while reading from byte array input stream");
			return null;
		}
	}

	/**
	 * Decode the contents of this ASN1 Value with a given tag and decoder.
	 * 
	 * @param implicitTag the tag for the implicit environment
	 * @param d the Java decoder to use
	 * @return the Java version of the object
	 * @throws DecodingException
	 * @throws IOException
	 */
	public TaggedEncodable decodeWithTag(Asn1Tag implicitTag, Decoder2 d) throws DecodingException, IOException {

		return d.decode(implicitTag, new ByteArrayInputStream(contents));
	}

	/**
	 * Encode this ASN1Value under a given tag. Since this will already have its tag, that is what will be encoded.
	 * 
	 * @param tag this must be the tag that is already in the object.
	 * @param os the stream to write the output to.
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		// The stored bytes already carry their own tag, so only that same tag can be encoded. Use
		// encodeTagged to apply another tag.
		if (!tag.equals(this.tag)) {
			Asn1Assert.unreachable("No implicit tags allowed for ASN1Any");
		}
		os.write(contents);
	}

	/**
	 * Encode this ASN1Value.
	 * 
	 * @param os The OutputStream to write the data to
	 */
	@Override
	public void encode(OutputStream os) throws IOException {
		os.write(contents);
	}

	/**
	 * Encode the contents of this ASN1Value under the given tag, keeping the form of its own header.
	 * 
	 * @param tag the tag to use as the implicit tag
	 * @param os the OutputStream to write the encoding to
	 * @throws IOException
	 */
	public void encodeTagged(Asn1Tag tag, OutputStream os) throws DecodingException, IOException {
		// Called first so parsedValue is set and the content length is checked.
		byte[] contentBytes = getContentBytes();
		Asn1Object po = getParsedValue();
		// An indefinite-length value fails here, since an array length is never -1.
		Asn1Assert.assertTrue(contentBytes.length == po.getLength());
		// New header: the given tag, the original form and the actual content length.
		Asn1Object no = new Asn1Object(tag, po.getForm(), contentBytes.length);
		no.encodeTo(os);
		os.write(contentBytes);
	}

}
