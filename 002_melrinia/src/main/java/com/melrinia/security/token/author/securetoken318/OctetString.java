package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.AnyAsn1Object.Asn1Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * DER OCTET STRING encoder. This implementation uses a definite length
 * encoding on all encoded output.
 */
public final class OctetString extends AbstractEncodable2 {
	/**
	 * The octets of this value.
	 */
	private final byte[] value;

	/**
	 * Construct an octet string holding a copy of the given value.
	 */
	public OctetString(byte[] value) {
		// A copy is stored, so later changes to the caller's array do not alter this value.
		this.value = Asn1Utils.copyBytes(value);
	}

	/**
	 * The OCTET STRING tag.
	 */
	private static Tag tag = new Tag(
			Tag.TagClass.UNIVERSAL, 4);

	@Override
	public final Tag getTag() {
		return tag;
	}

	/**
	 * The encoding form.
	 */
	private static EncodingKind form = EncodingKind.PRIMITIVE;

	/**
	 * Encode this element with the given tag.
	 */
	@Override
	public final void encode(Tag tag, OutputStream out) throws IOException {
		// The header and raw octets are written directly. Nothing is cached, so every call encodes
		// again.
		final DerHeader header = new DerHeader(tag, form,
				this.value.length);
		header.encode(out);
		out.write(this.value);
	}

	/**
	 * Test for equality of the octets.
	 */
	@Override
	public final boolean equals(Object object) {
		if (!(object instanceof OctetString))
			return false;
		final OctetString that = (OctetString) object;
		// This compares the static tag with itself, so it never decides the result. Equality rests
		// only on the octets.
		if (!OctetString.tag.equals(OctetString.tag))
			return false;
		if (!Arrays.equals(this.value, that.value))
			return false;
		return true;
	}

	public static final class OctetStringCodec implements Codec {
	}

	/**
	 * The factory for ASN.1 OCTET STRING values.
	 */
	public static final Codec factory = new OctetStringCodec();

}
