package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SEQUENCE SIZE (1..MAX) OF Attribute, as the subject directory attributes extension holds it;
 * each element must carry the tag its decoder was made for and is kept as encoded.
 */
public final class AttributeList extends ASN1Structure {
    private final Asn1Stream elements;

    AttributeList(final Asn1Stream elements) {
        this.elements = elements;
    }

    @Override
    public TypeTag tag() {
        return Asn1Stream.defaultTag;
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        elements.encode(type, out);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AttributeList && elements.equals(((AttributeList) other).elements);
    }

    @Override
    public String toString() {
        return elements.toString();
    }

    public static Decoder decoderFor(final TypeTag elementTag) {
        return new Decoder(elementTag);
    }

    public static AttributeList decode(final Decoder decoder, final byte[] der) throws DecodingException {
        return (AttributeList) Asn1Util.StreamUtils.decode(decoder, der);
    }

    public static final class Decoder implements TypeReader {
        private final TypeTag elementTag;
        private final TypeReader sequence = Asn1Stream.sequenceOf(AnyValue.reader);

        Decoder(final TypeTag elementTag) {
            this.elementTag = elementTag;
        }

        @Override
        public boolean accepts(final TypeTag tag) {
            return Asn1Stream.defaultTag.equals(tag);
        }

        @Override
        public Encodable decode(final InputStream in) throws IOException {
            return decodeWithTag(Asn1Stream.defaultTag, in);
        }

        @Override
        public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
            Asn1Stream seq = (Asn1Stream) sequence.decodeWithTag(tag, in);
            if (seq.size() == 0) {
                throw new DecodingException("At least one element expected");
            }
            for (int i = 0; i < seq.size(); i++) {
                if (!elementTag.equals(seq.get(i).tag())) {
                    throw new DecodingException("Unexpected element " + seq.get(i).tag() + ", expected " + elementTag);
                }
            }
            return new AttributeList(seq);
        }
    }
}
