/*
 * Header inside KeyEnvelope: a SEQUENCE of an algorithm OID and a CipherPair. IitKeyFile accepts a
 * file only when this OID equals its container identifier, and it reads the MAC and the last-block
 * bytes from the pair. encode writes the OID and then the pair, the same order in which the Reader
 * registers its decoders.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class KeyInfo implements Encodable {
	private final ObjectIdentifier algorithmOid;
	private final CipherPair keyPair;

	private static final TypeTag defaultType = Asn1Stream.defaultTag;

	static {
		// Builds a Reader, and with it a CipherPair.Reader, when the class is initialised; the
		// instance is then discarded.
		new Reader();
	}

	public KeyInfo(ObjectIdentifier algorithmOid, CipherPair keyPair) {
		this.algorithmOid = algorithmOid;
		this.keyPair = keyPair;
	}

	/**
	 * @return the algorithmOid
	 */
	public final ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

	/**
	 * @return the keyPair
	 */
	public final CipherPair getKeyPair() {
		return keyPair;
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

		out.add(algorithmOid);
		out.add(keyPair);
		out.encode(t, s);
	}

	public static final class Reader implements TypeReader {
		private Asn1Stream.SequenceReader registry;

		public Reader() {
			registry = Asn1Stream.newReader();
			registry.add(new ObjectIdentifier.ObjectIdentifierDecoder());
			registry.add(new CipherPair.Reader());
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
			// The casts follow registration order: element 0 is the OID and element 1 is the
			// CipherPair.
			Asn1Stream stream = (Asn1Stream) registry.decodeWithTag(tag, in);
			return new KeyInfo(
				(ObjectIdentifier) stream.get(0),
				(CipherPair) stream.get(1)
			);
		}
	}
}
