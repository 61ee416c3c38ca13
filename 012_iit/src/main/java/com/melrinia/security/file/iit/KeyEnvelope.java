/*
 * Outer structure of the key file: a SEQUENCE of KeyInfo and an OCTET STRING of ciphertext.
 * IitKeyFile.read calls parse on the whole file and checks the KeyInfo OID. decrypt then uses the
 * KeyInfo's CipherPair together with getData. encode and the Reader keep the same two-element
 * order.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class KeyEnvelope implements Encodable {
	private final KeyInfo keyInfo;
	private final ByteString data;

	private static final TypeTag defaultType = Asn1Stream.defaultTag;

	public KeyEnvelope(KeyInfo keyInfo, ByteString data) {
		this.keyInfo = keyInfo;
		this.data = data;
	}

	/**
	 * @return the keyInfo
	 */
	public final KeyInfo getKeyInfo() {
		return keyInfo;
	}

	/**
	 * @return the data
	 */
	public final ByteString getData() {
		return data;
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
		Asn1Stream out = new Asn1Stream();

		out.add(keyInfo);
		out.add(data);
		out.encode(t, s);
	}

	/**
	 * Считывает KeyEnvelope из массива байт
	 * @return объект KeyEnvelope
	 */
	public static KeyEnvelope parse(byte[] bytes) {
		// reader is a static field initialised with the class, so it exists before parse can run.
		return (KeyEnvelope) Asn1Util.StreamUtils.decode(reader, bytes);
	}

	public static final class Reader implements TypeReader {
		private Asn1Stream.SequenceReader registry;

		public Reader() {
			registry = Asn1Stream.newReader();
			registry.add(new KeyInfo.Reader());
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
			// Element 0 is decoded by KeyInfo.Reader and element 1 as an octet string, matching
			// the encode order.
			Asn1Stream stream = (Asn1Stream) registry.decodeWithTag(tag, in);
			return new KeyEnvelope(
				(KeyInfo) stream.get(0),
				(ByteString) stream.get(1)
			);
		}
	}

	private static TypeReader reader = new Reader();
}
