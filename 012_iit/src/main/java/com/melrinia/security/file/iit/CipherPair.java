/*
 * Encodes and decodes an ASN.1 SEQUENCE of two OCTET STRINGs. encode writes first and then second
 * through Asn1Stream. The nested Reader registers two octet-string decoders in the same order, so
 * element 0 becomes first and element 1 becomes second. Changing one order without the other swaps
 * the fields. KeyInfo embeds this pair through its own reader.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two octet strings: in IitKeyFile the first holds the expected MAC and the second supplies 4
 * bytes of the last cipher block.
 */
public final class CipherPair implements Encodable {
	private final ByteString first;
	private final ByteString second;

	private static final TypeTag defaultType = Asn1Stream.defaultTag;

	static {
		new Reader();
	}

	public CipherPair(ByteString first, ByteString second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * @return the first
	 */
	public final ByteString getFirst() {
		return first;
	}

	/**
	 * @return the second
	 */
	public final ByteString getSecond() {
		return second;
	}

	@Override
	public TypeTag tag() {
		return defaultType;
	}

	@Override
	public byte[] getEncoded() {
		return Asn1Util.StreamUtils.encode(this);
	}

	@Override
	public void encode(OutputStream s) throws IOException {
		encode(tag(), s);
	}

	@Override
	public void encode(TypeTag t, OutputStream s) throws IOException {
		// encode(OutputStream) arrives here with the default tag, so both encode paths share one
		// element order.
		Asn1Stream out = new Asn1Stream();

		out.add(first);
		out.add(second);
		out.encode(t, s);
	}

	public static final class Reader implements TypeReader {
		private Asn1Stream.SequenceReader registry;

		public Reader() {
			registry = Asn1Stream.newReader();
			registry.add(new ByteString.OctetStringDecoder());
			registry.add(new ByteString.OctetStringDecoder());
		}

		@Override
		public boolean accepts(TypeTag tag) {
			return defaultType.equals(tag);
		}

		@Override
		public Encodable decode(InputStream in) throws IOException {
			return decodeWithTag(defaultType, in);
		}

		@Override
		public Encodable decodeWithTag(TypeTag tag, InputStream in) throws IOException {
			// The casts assume that elements 0 and 1 are ByteStrings, as the two registered
			// decoders produce.
			Asn1Stream stream = (Asn1Stream) registry.decodeWithTag(tag, in);
			return new CipherPair(
				(ByteString) stream.get(0),
				(ByteString) stream.get(1)
			);
		}
	}
}
