/*
 * Represents an ASN.1 BOOLEAN and converts it to and from bytes. encode writes a one-byte
 * primitive item under whatever tag it is given, and the nested decoder reads one back. The
 * decoder checks the header's tag and primitive form before it reads the content byte, so a caller
 * may pass an implicit tag in place of UNIVERSAL 1.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1TagClass;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.Asn1Object;
import com.melrinia.util.TagClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 *   BOOLEAN     ::=  [UNIVERSAL 1] PRIMITIVE {definite-length}-u-boolValue
 *   boolValue   ::=  ANY -- [WITH COMPONENTS {definite-length}]
 * </pre>
 */
public final class Asn1Boolean extends EncodableBase {

	public static final Asn1Tag			tag			= new Asn1Tag(Asn1TagClass.UNIVERSAL, 1L);
	public static final TagClass	encoding	= TagClass.PRIMITIVE;
	public static final Decoder2		decoder	= new Asn1BooleanDecoder();

	@Override
	public final Asn1Tag getTag() {
		return tag;
	}

	@Override
	public final void encode(Asn1Tag tag, OutputStream os) throws IOException {
		// The header declares a content length of 1 to match the single byte written next: 0xff
		// for true, 0 for false.
		Asn1Object stream = new Asn1Object(tag, encoding, 1L);
		stream.encodeTo(os);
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
		// getTag always returns the static tag, so in practice only the boolean value decides
		// equality.
		return getTag().equals(that.getTag()) && (value == that.value);
	}

	public static final class Asn1BooleanDecoder implements Decoder2 {
		@Override
		public final boolean matchesTag(Asn1Tag aTag) {
			return aTag.equals(tag);
		}

		@Override
		public final EncodableBase decode(InputStream is) throws DecodingException, IOException {
			// Without an explicit tag, the decoder expects UNIVERSAL 1.
			return decode(tag, is);
		}

		@Override
		public final EncodableBase decode(Asn1Tag aTag, InputStream is) throws DecodingException, IOException {
			try {
				Asn1Object stream = new Asn1Object(is);
				stream.checkTagAndForm(aTag, encoding);
				// Exactly one content byte is read. 0 decodes to false and any other value, such
				// as 0x01 or 0xff, decodes to true, while -1 means the stream ended.
				int v = is.read();
				if( v == -1)
					throw new DecodingException("End-of-file reached while decoding ASN1Boolean");
				else if( v == 0)
					return new Asn1Boolean(false);
				else
					return new Asn1Boolean(true);
			} catch( DecodingException except) {
				// Rewraps the failure with the type name, so the message shows which element could
				// not be decoded.
				throw new DecodingException(except, "ASN1Boolean");
			}
		}
	}
}
