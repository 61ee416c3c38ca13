/*
 * Immutable ASN.1 value holding two ExtraData elements, written and read as one constructed
 * sequence, first then second. The nested parser decodes through a template of two ExtraData
 * parsers and reads positions 0 and 1 back out. writeTo builds the same two-element container, so
 * both sides must keep one element order. Both directions default to the Asn1Codec sequence tag.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DataPair implements ASN1Value {
    public static final class DataPairParser implements BodyDecoderFactory {
        @Override
        public final boolean supports(Tag tag) {
            // Matches only the default tag, though parse(Tag, InputStream) decodes under whatever
            // tag it is given.
            return DataPair.contentType.equals(tag);
        }

        @Override
        public final ASN1Value parse(InputStream stream) throws IOException {
            return parse(DataPair.contentType, stream);
        }

        @Override
        public final ASN1Value parse(Tag tag, InputStream stream) throws IOException {
            // Position 0 becomes first and position 1 becomes second, mirroring the add order in
            // the constructor below.
            final Asn1Codec container = (Asn1Codec) decoder.parse(tag, stream);
            return new DataPair(
                    (ExtraData) container.get(0),
                    (ExtraData) container.get(1));
        }

        public DataPairParser() {
            // Parsers are added in sequence order; adding or removing one shifts the indexes that
            // parse reads.
            decoder = Asn1Codec.newTemplate();
            decoder.add(new ExtraData.Parser());
            decoder.add(new ExtraData.Parser());
        }

        private Asn1Codec.SequenceTemplate decoder;
    }


    public DataPair(final ExtraData first, final ExtraData second) {
        this.first = first;
        this.second = second;
    }


    public final ExtraData getFirst() {
        return first;
    }

    public final ExtraData getSecond() {
        return second;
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
        (container = new Asn1Codec()).add(first);
        container.add(second);
        container.write(tag, stream);
    }


    private final ExtraData first;
    private final ExtraData second;

    private static final Tag contentType;
    static {
        // Shares the generic sequence codec's tag.
        contentType = Asn1Codec.TAG;
        new DataPairParser();
    }
}
