/*
 * Wraps an Encodable value under a caller-chosen tag as a constructed DER element: a header
 * holding the tag, the constructed kind and the content length, followed by the content's own
 * encoding.
 */
package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.token.author.securetoken318.AbstractEncodable2;
import com.melrinia.security.token.author.securetoken318.Codec;
import com.melrinia.security.token.author.securetoken318.DerHeader;
import com.melrinia.security.token.author.securetoken318.Encodable;
import com.melrinia.security.token.author.securetoken318.EncodingKind;
import com.melrinia.security.token.author.securetoken318.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Attribute extends AbstractEncodable2 {

	private final static EncodingKind encodingKind = EncodingKind.CONSTRUCTED;

	private final Tag tag;
	private final Encodable content;

	/**
	 * Constructs an attributed Encodable object with the supplied tag and value.
	 * 
	 * @param tag is the tag to assign to the attribution
	 * @param attribution is the value of the attribution
	 */
	public Attribute(Tag tag, Encodable attribution) {
		// Both arguments must be non-null, so encode can rely on content without further checks.
		AnyValue.Helpers.checkCondition(tag != null && attribution != null);
		
		this.content = attribution;
		this.tag = tag;
	}
	
	public Tag getTag() {
		return tag;
	}

	public void encode(Tag t, OutputStream os) throws IOException {
		// The content is encoded into a buffer first because the DER header written before it must
		// carry its exact byte length.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		content.encode(bs);

		byte[] bytes = bs.toByteArray();

		// The header uses the tag passed to this call, not the stored tag.
		DerHeader header = new DerHeader(t, encodingKind, bytes.length);

		header.encode(os);
		os.write(bytes);
	}

	public static Wrapper wrap(Tag tag, Codec attribution) {
		return new Wrapper(tag, attribution);
	}

	public static final class Wrapper implements Codec {

		public Wrapper(Tag tag, Codec attribution) {

		}

	}

}
