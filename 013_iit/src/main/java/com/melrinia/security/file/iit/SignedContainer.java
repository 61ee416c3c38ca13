/*
 * Immutable four-part ASN.1 sequence: a CRLNumber, a KeyBytes, an ExtraData and an Attributes set
 * with context tag 0. The nested template parser decodes it, and writeTo writes it back in the
 * same order. The constructor derives extra state from the parts. The content OID picks a byte
 * order and a key encoding, and a scan of the attributes takes a hash value from the attribute
 * carrying the digest OID. decode(byte[]) runs the shared parser over a complete encoding.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SignedContainer implements ASN1Value {
    public static final class SignedContainerParser implements BodyDecoderFactory {
        @Override
        public final boolean supports(Tag tag) {
            return contentType.equals(tag);
        }

        @Override
        public final ASN1Value parse(InputStream stream) throws IOException {
            return parse(contentType, stream);
        }

        @Override
        public final ASN1Value parse(Tag tag, InputStream stream) throws IOException {
            // Indexes 0 to 3 follow the add order in the constructor below; index 3 is the value
            // built by Attributes.parser.
            final Asn1Codec container = (Asn1Codec) decoder.parse(tag, stream);
            return new SignedContainer(
                    (CRLNumber)    container.get(0),
                    (KeyBytes)     container.get(1),
                    (ExtraData)    container.get(2),
                    (Attributes)   container.get(3));
        }

        public SignedContainerParser() {
            decoder = Asn1Codec.newTemplate();
            decoder.add(new CRLNumber.PrimitiveDecoder());
            decoder.add(KeyBytes.PARSER);
            decoder.add(new ExtraData.Parser());
            // Only the fourth element is registered under context tag 0, matching addTagged in
            // writeTo.
            decoder.add(Tag.of(0), Attributes.parser);
        }

        private Asn1Codec.SequenceTemplate decoder;
    }


    public SignedContainer(final CRLNumber  header,
                           final KeyBytes   content,
                           final ExtraData  key,
                           final Attributes attributes) {
        this.header     = header;
        this.content    = content;
        this.key        = key;
        this.attributes = attributes;

        // content must be non-null. With gostLittleEndianOid the key bytes are stored reversed, so
        // {1,2,3} becomes {3,2,1}; with gostDigestOid they are kept as read. With any other OID
        // encodedKey stays null.
        if (content.getOid().equals(OidRegistry.gostLittleEndianOid)) {
            byteOrder    = ByteOrder.LITTLE_ENDIAN;
            encodedKey   = BitStringCodec.reverse(key.getBytes());
        }
        else if (content.getOid().equals(OidRegistry.gostDigestOid)) {
            byteOrder    = ByteOrder.BIG_ENDIAN;
            encodedKey   = key.getBytes();
        }

        // attributes may be null or empty, in which case hashValue stays null.
        if ((attributes != null) && (attributes.size() != 0)) {
            for (int index = 0; index < attributes.size(); index += 1) {
                DirectoryAttributesType attr;
                AttributeSet values;

                attr = (DirectoryAttributesType) attributes.get(index);
                // Only the first value of a matching attribute is used. When several attributes
                // carry the digest OID, the last one's value ends up in hashValue.
                if (attr.getType().equals(digestAttributeOid)
                        && (values = attr.getValues()).size() != 0) {
                    hashValue = Asn1Support.Codec.unwrap(
                            BitStringParser.parse(values.get(0).getBytes()).getBytes());
                    // byteOrder is LITTLE_ENDIAN here both for gostLittleEndianOid and for any
                    // content OID that neither branch above matched, because the field initializer
                    // already set it.
                    if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                        Asn1Support.Codec.clear(hashValue);
                    }
                }

                if (attr.getType().equals(SignedContainer.signerAttributeOid)
                        && (values = attr.getValues()).size() != 0) {
                    ExtraData.decode(values.get(0).getBytes()).getBytes();
                }

                if (attr.getType().equals(SignedContainer.stampAttributeOid)
                        && (values = attr.getValues()).size() != 0) {
                    ExtraData.decode(values.get(0).getBytes()).getBytes();
                }
            }
        }
    }


    public final KeyBytes getContent() {
        return content;
    }

    public final byte[] getEncodedKey() {
        return encodedKey;
    }


    @Override
    public final Tag getContentType() {
        return contentType;
    }

    @Override
    public final byte[] encode() {
        return Asn1Support.Codec.encode(this);
    }

    @Override
    public final void writeTo(final OutputStream stream) throws IOException {
        writeTo(contentType, stream);
    }

    @Override
    public final void writeTo(final Tag tag, final OutputStream stream) throws IOException {
        final Asn1Codec container;
        (container = new Asn1Codec()).add(header   );
        container   .add(content  );
        container   .add(key      );
        container   .addTagged(Tag.of(0), attributes);
        container   .write(tag, stream);
    }


    public static SignedContainer decode(final byte[] data) {
        // Relies on reader, which the static block builds once for the class.
        return (SignedContainer) Asn1Support.Codec.decode(reader, data);
    }


    private final CRLNumber  header;
    private final KeyBytes   content;
    private final ExtraData  key;
    private final Attributes attributes;

    private static final ObjectIdentifier digestAttributeOid;
    private static final ObjectIdentifier stampAttributeOid;
    private static final ObjectIdentifier signerAttributeOid;

    private static final Tag              contentType;

    private static final BodyDecoderFactory reader;

    private byte[] encodedKey;

    private byte[] hashValue;

    /**
     * The initializer runs before the constructor body, so this value stays for content OIDs that
     * neither branch recognises.
     */
    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    enum ByteOrder {
        BIG_ENDIAN,
        LITTLE_ENDIAN
    }

    static {
        // The three attribute OIDs differ only in their last arc: 3, 5 and 1.
        digestAttributeOid = new ObjectIdentifier(new long[] {
                1, 3, 6, 1, 4, 1, 19398, 1, 1, 2, 3
        });
        stampAttributeOid = new ObjectIdentifier(new long[] {
                1, 3, 6, 1, 4, 1, 19398, 1, 1, 2, 5
        });
        signerAttributeOid = new ObjectIdentifier(new long[] {
                1, 3, 6, 1, 4, 1, 19398, 1, 1, 2, 1
        });

        contentType = Asn1Codec.TAG;
        reader = new SignedContainerParser();
    }
}
