/*
 * Holds a decrypted key record: a SEQUENCE of a key algorithm integer, an algorithm identifier,
 * the encrypted key octets and [0]-tagged attributes, produced by IitKeyFile.decrypt through
 * parse. The constructor is used both directly and by the Reader. It picks the byte order from the
 * algorithm OID and takes the key bytes, passed through PKIXUtils.swap for the little-endian OID.
 * It also pulls shared info out of the attributes and reverses it to match that order. encode
 * writes the fields back in the order the Reader expects.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EncryptedKeyInfo implements Encodable {
	private final KeyAlgorithm keyAlgorithm;
	private final AlgorithmId algorithmId;
	private final ByteString encryptedKey;
	private final Attributes attributes;

	private byte[] keyBytes = null;
	private byte[] sharedInfo = null;
	/**
	 * Stays LITTLE_ENDIAN when the algorithm OID matches neither known identifier; in that case
	 * keyBytes remains null.
	 */
	private Endianness byteOrder = Endianness.LITTLE_ENDIAN;

	/**
	 * Порядок байт в зашифрованном ключе
	 */
	enum Endianness {
		/**
		 * Старший байт - нулевой
		 */
		BIG_ENDIAN,

		/**
		 * Младший байт - нулевой
		 */
		LITTLE_ENDIAN;
	}

	private static final TypeTag defaultType = Asn1Stream.defaultTag;

	private static ObjectIdentifier sharedInfoOid = new ObjectIdentifier(new long[] {1, 3, 6, 1, 4, 1, 19398, 1, 1, 2, 3});
	private static ObjectIdentifier ukmOid = new ObjectIdentifier(new long[] {1, 3, 6, 1, 4, 1, 19398, 1, 1, 2, 5});
	private static ObjectIdentifier keyOid = new ObjectIdentifier(new long[] {1, 3, 6, 1, 4, 1, 19398, 1, 1, 2, 1});

	public EncryptedKeyInfo(KeyAlgorithm keyAlgorithm, AlgorithmId algorithmId,
			ByteString encryptedKey, Attributes attributes) {
		this.keyAlgorithm = keyAlgorithm;
		this.algorithmId = algorithmId;
		this.encryptedKey = encryptedKey;
		this.attributes = attributes;

		// Example: the little-endian OID gives keyBytes = swap(content) and later reverses
		// sharedInfo, while the digest OID keeps content as is and leaves sharedInfo in stored
		// order.
		if (algorithmId.getOid().equals(OidRegistry.gostLittleEndianOid)) {
			byteOrder = Endianness.LITTLE_ENDIAN;
			keyBytes = com.melrinia.security.pkix.utils.PKIXUtils.swap(encryptedKey.getContent());
		} else if (algorithmId.getOid().equals(OidRegistry.gostDigestOid)) {
			byteOrder = Endianness.BIG_ENDIAN;
			keyBytes = encryptedKey.getContent();
		}

		// The null check lets the object be built without attributes.
		if (attributes != null && attributes.size() != 0) {
			for (int i = 0; i < attributes.size(); i ++) {
				Attribute attribute = (Attribute) attributes.get(i);
				if (attribute.getOid().equals(sharedInfoOid)) {
					AttributeValues values = attribute.getValues();
					if (values.size() != 0) {
						// Only the first value of the shared-info attribute is used. Its encoding
						// is re-parsed as a BIT STRING and only its bytes are kept, so the
						// unused-bit count is dropped.
						BitString value = BitString.parse(values.get(0).getEncoded());

						sharedInfo = Asn1Util.StreamUtils.copy(value.getBytes());
						// The reversal depends on byteOrder, so this loop must run after the OID
						// check above has set it.
						if (byteOrder == Endianness.LITTLE_ENDIAN) {
							Asn1Util.StreamUtils.reverse(sharedInfo);
						}
					}
				}
				if (attribute.getOid().equals(keyOid)) {
					AttributeValues values = attribute.getValues();
					if (values.size() != 0) {
						ByteString value = ByteString.decode(values.get(0).getEncoded());
						value.getContent();
					}
				}
				if (attribute.getOid().equals(ukmOid)) {
					AttributeValues values = attribute.getValues();
					if (values.size() != 0) {
						ByteString value = ByteString.decode(values.get(0).getEncoded());
						value.getContent();
					}
				}
			}
		}
	}

	/**
	 * @return the algorithmId
	 */
	public final AlgorithmId getAlgorithmId() {
		return algorithmId;
	}

	/**
	 * @return the keyBytes
	 */
	public final byte[] getKeyBytes() {
		return keyBytes;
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

		out.add(keyAlgorithm);
		out.add(algorithmId);
		out.add(encryptedKey);
		// Attributes are written under context tag [0], matching the addTagged registration in the
		// Reader.
		out.addTagged(TypeTag.contextTag(0L), attributes);
		out.encode(t, s);
	}

	/**
	 * Считывает EncryptedKeyInfo из массива байт
	 * @return объект EncryptedKeyInfo
	 */
	public static EncryptedKeyInfo parse(byte[] bytes) {
		// Uses the static reader declared at the end of the class; the bytes here are the
		// plaintext produced by IitKeyFile.decrypt.
		return (EncryptedKeyInfo) Asn1Util.StreamUtils.decode(reader, bytes);
	}

	public static final class Reader implements TypeReader {
		private Asn1Stream.SequenceReader registry;

		public Reader() {
			registry = Asn1Stream.newReader();
			registry.add(new KeyAlgorithm.IntegerDecoder());
			registry.add(AlgorithmId.reader);
			registry.add(new ByteString.OctetStringDecoder());
			registry.addTagged(TypeTag.contextTag(0L), Attributes.reader);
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
			// Element indices follow registration order: 0 is the integer, 1 the algorithm id, 2
			// the octet string and 3 the attributes.
			Asn1Stream stream = (Asn1Stream) registry.decodeWithTag(tag, in);
			return new EncryptedKeyInfo(
				(KeyAlgorithm) stream.get(0),
				(AlgorithmId) stream.get(1),
				(ByteString) stream.get(2),
				(Attributes) stream.get(3)
			);
		}
	}

	private static TypeReader reader = new Reader();
}
