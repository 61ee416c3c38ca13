package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.AnyAsn1Object.Asn1Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Immutable DER OBJECT IDENTIFIER value. Equality and hash code come from the component array, not
 * from the encoding used by the base class.
 */
public final class ObjectIdentifier extends AbstractEncodable2 {
	private final long[] components;
	private byte[] contentEncoding;
	private byte[] fullEncoding;
	private Tag encodedTag;

	/**
	 * OBJECT IDENTIFIER tag.
	 */
	@Override
	public final Tag getTag() {
		return tag;
	}

	/**
	 * Construct an ASN.1 object identifier from the array of its integer
	 * components. The value is copied, so the caller can safely modify it after
	 * this constructor completes.
	 */
	public ObjectIdentifier(long[] components) {
		// A null array, fewer than two components, or a first arc other than 0, 1 or 2 is rejected
		// here, so every later method can rely on these rules.
		Asn1Utils.assertTrue(components != null);
		Asn1Utils.assertTrue(components.length >= 2);
		Asn1Utils.assertTrue(components[0] == 0 || components[0] == 1 || components[0] == 2);

		// make a defensive copy
		long[] componentsCopy = new long[components.length];
		System.arraycopy(components, 0, componentsCopy, 0, components.length);
		this.components = componentsCopy;
	}

	@Override
	public final int hashCode() {
		// Order-sensitive hash: each step adds the next component and multiplies by 10. For {1,
		// 2}, (1+1)*10 = 20, then (20+2)*10 = 220. It stays consistent with equals because equal
		// arrays give equal sums.
		int result = 1;
		for (long l : this.components)
			result = (int) (result + l) * 10;
		return result;
	}

	/**
	 * Construct a new object identifier based on this one with one new
	 * component added. This identifier does not change.
	 */
	private ObjectIdentifier extend(long newComponent) {
		// The new identifier goes through the public constructor, so it is copied and checked
		// again.
		long[] newComponents = new long[this.components.length + 1];
		System.arraycopy(this.components, 0, newComponents, 0, this.components.length);
		newComponents[this.components.length] = newComponent;
		return new ObjectIdentifier(newComponents);
	}

	/**
	 * Return the dotted-decimal representation of this Object Identifier.
	 */
	@Override
	public final String toString() {
		final StringBuilder result = new StringBuilder();
		result.append(this.components[0]);
		for (int i = 1; i < this.components.length; i++) {
			result.append('.');
			result.append(this.components[i]);
		}
		return result.toString();
	}

	/**
	 * Encode the content. Returns an array with the result. The array is
	 * cached, so the caller must treat it as immutable.
	 */
	private byte[] encodeContent() {
		// The content bytes depend only on the final components, so they are computed once and
		// reused. The same array is returned every time.
		if (this.contentEncoding == null) {
			final ObjectIdentifier self = this;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			Asn1Utils.assertTrue(self.components.length >= 2);
			Asn1Utils.assertTrue(self.components[0] == 0 || self.components[0] == 1 || self.components[0] == 2);
			// The first two arcs share one octet as first*40 + second. For 1.2 this gives 42. The
			// octet must fit in a signed byte, so second arcs that would push it past 127 fail the
			// assertion rather than being written in base-128.
			long firstOctetContent = self.components[0] * 40 + self.components[1];
			Asn1Utils.assertTrue((byte) firstOctetContent == firstOctetContent);
			out.write((byte) firstOctetContent);

			// enough space for any non-negative long in little-endian base-128
			final byte[] buffer = new byte[10];
			for (int i = 2; i < self.components.length; i++) {
				long component = self.components[i];
				// Negative components cannot be written in base-128 and are rejected.
				Asn1Utils.assertTrue(component >= 0);
				int pos = 0;
				// The do/while writes at least one digit, so a zero component still produces one
				// 0x00 octet. The digits are collected least significant first.
				do {
					buffer[pos++] = (byte) (component % 128);
					component /= 128;
				} while (component > 0);
				// write this component in big-endian base-128,
				// with the high bit set on all but the least significant byte
				pos--;
				// Digits are written from the most significant down, with the high bit set on
				// every octet except the last. For example, 840 gives 0x86 0x48.
				while (pos > 0)
					out.write(buffer[pos--] | 0x80);
				Asn1Utils.assertTrue(pos == 0);
				out.write(buffer[0]);
			}
			this.contentEncoding = out.toByteArray();
		}
		return this.contentEncoding;
	}

	/**
	 * Encode the header and content. Returns an array with the result. The most
	 * recent result is cached, so the caller must treat it as immutable.
	 */
	private synchronized byte[] encodeWithHeader(Tag tag) {
		// Only the encoding for the last requested tag is cached. Asking for a different tag
		// rebuilds it and replaces the cache.
		if (!tag.equals(this.encodedTag)) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The header length is the content byte count. Headers here are always definite
			// length.
			final DerHeader header = new DerHeader(tag, form, encodeContent().length);
			try {
				header.encode(out);
			} catch (IOException e) {
				Asn1Utils.fail("exception while encoding ASN.1 header");
			}
			out.write(encodeContent(), 0, encodeContent().length);
			this.encodedTag = tag;
			this.fullEncoding = out.toByteArray();
		}
		return this.fullEncoding;
	}

	/**
	 * Encode this identifier with the given tag.
	 */
	@Override
	public final void encode(Tag tag, OutputStream out) throws IOException {
		out.write(encodeWithHeader(tag));
	}

	@Override
	public final boolean equals(Object object) {
		if (!(object instanceof ObjectIdentifier)) {
			return false;
		}
		long[] other = ((ObjectIdentifier) object).components;
		if (other.length != this.components.length) {
			return false;
		}
		for (int i = 0; i < other.length; i++) {
			if (other[i] != this.components[i]) {
				return false;
			}
		}
		return true;
	}

	public static final class OidCodec implements Codec {
	}

	/**
	 * The factory for ASN.1 object identifier values.
	 */
	public static final Codec factory = new OidCodec();

	private static ObjectIdentifier rsadsi;
	private static ObjectIdentifier pkcs;
	private static ObjectIdentifier pkix;
	private static ObjectIdentifier pkixArc7;
	private static ObjectIdentifier pkixArc12;

	// builds the base arcs; most derived identifiers are not kept
	static {
		// These calls check each arc at class load time. Identifiers built by extend and not
		// assigned are discarded, so only the named fields keep a reference.
		rsadsi = new ObjectIdentifier(new long[] { 1, 2, 840, 113549 });
		pkcs = rsadsi.extend(1);
		pkcs.extend(1);
		pkcs.extend(2);
		rsadsi.extend(2);
		pkcs.extend(5);
		pkcs.extend(9);
		pkcs.extend(12);
		rsadsi.extend(3);
		new ObjectIdentifier(new long[] { 1, 3, 14, 3, 2 });
		new ObjectIdentifier(new long[] { 2, 16, 840, 1, 101, 3, 4, 2 });
		pkix = new ObjectIdentifier(new long[] { 1, 3, 6, 1, 5, 5, 7 });
		pkixArc7 = pkix.extend(7);
		pkixArc7.extend(1);
		pkixArc7.extend(2);
		pkixArc7.extend(3);
		pkixArc7.extend(4);
		pkixArc7.extend(5);
		pkixArc7.extend(6);
		pkixArc7.extend(7);
		pkixArc7.extend(8);
		pkixArc7.extend(10);
		pkixArc7.extend(9);
		pkixArc7.extend(11);
		pkixArc7.extend(15);
		pkixArc7.extend(16);
		pkixArc7.extend(17);
		pkixArc7.extend(18);
		pkixArc7.extend(19);
		pkixArc7.extend(21);
		pkixArc7.extend(22);
		pkixArc7.extend(23);
		pkixArc7.extend(24);
		pkixArc12 = pkix.extend(12);
		pkixArc12.extend(2);
		pkixArc12.extend(3);
	}

	/**
	 * The OBJECT IDENTIFIER tag.
	 */
	private static Tag tag = new Tag(Tag.TagClass.UNIVERSAL, 6);

	/**
	 * The encoding form of this ASN.1 type
	 */
	private static EncodingKind form = EncodingKind.PRIMITIVE;

}
