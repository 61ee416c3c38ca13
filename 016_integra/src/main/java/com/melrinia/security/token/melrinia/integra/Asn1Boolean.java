package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 *   BOOLEAN     ::=  [UNIVERSAL 1] PRIMITIVE {definite-length}-u-boolValue
 *   boolValue   ::=  ANY -- [WITH COMPONENTS {definite-length}]
 * </pre>
 */
public final class Asn1Boolean extends Asn1Primitive {

	public static final Asn1Tag			tag			= new Asn1Tag(Asn1Tag.TagClass.UNIVERSAL, 1L);
	public static final Asn1Encoding	encoding	= Asn1Encoding.PRIMITIVE;
	public static final Asn1Codec		decoder	= new Asn1BooleanDecoder();

	@Override
	public final Asn1Tag getTag() {
		return tag;
	}

	/**
	 * Writes the header with a length of 1, then one content byte, 0xff for true and 0 for false.
	 */
	@Override
	public final void encode(Asn1Tag tag, OutputStream os) throws IOException {
		Asn1Stream stream = new Asn1Stream(tag, encoding, 1L);
		stream.encode(os);
		if( value)
			os.write(0xff);
		else
			os.write(0);
	}

	private final boolean value;

	public Asn1Boolean(boolean value) {
		this.value	= value;
	}

	public final boolean getValue() {
		return value;
	}

	@Override
	public final String toString() {
		if( value)
			return "true";
		else
			return "false";
	}

	@Override
	public final boolean equals(Object other) {
		if( !(other instanceof Asn1Boolean))
			return false;
		Asn1Boolean that = (Asn1Boolean) other;
		// Besides the value, the tags are compared, although every instance reports the same fixed
		// UNIVERSAL 1 tag.
		return getTag().equals(that.getTag()) && (value == that.value);
	}

	public static final class Asn1BooleanDecoder implements Asn1Codec {
		@Override
		public final boolean accepts(Asn1Tag aTag) {
			return aTag.equals(tag);
		}

		@Override
		public final Asn1Object decode(InputStream is) throws Asn1Exception, IOException {
			return decode(tag, is);
		}

		/**
		 * Reads one content byte after the header, where 0 means false and any other value means
		 * true, and end of stream raises an error.
		 */
		@Override
		public final Asn1Object decode(Asn1Tag aTag, InputStream is) throws Asn1Exception, IOException {
			try {
				Asn1Stream stream = new Asn1Stream(is);
				stream.expect(aTag, encoding);
				int v = is.read();
				if( v == -1)
					throw new Asn1Exception("End-of-file reached while decoding ASN1Boolean");
				else if( v == 0)
					return new Asn1Boolean(false);
				else
					return new Asn1Boolean(true);
			} catch( Asn1Exception except) {
				// The exception is wrapped with the type name so the failure points to the boolean
				// element.
				throw new Asn1Exception(except, "ASN1Boolean");
			}
		}
	}
}
