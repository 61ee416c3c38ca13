/*
 * ASN.1 value that pairs an object identifier with a DataPair of parameters. It is encoded as a
 * sequence of the two, in that order, under the tag Asn1Codec2.defaultFormat. writeAs emits the
 * sequence, and the nested Decoder rebuilds a KeyInfo from its elements by position, so both sides
 * must keep the same order.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class KeyInfo implements ASN1Value {
    private final ObjectIdentifier oid;
    private final DataPair params;
    private static final Tag formatType;

    static {
        formatType = Asn1Codec2.defaultFormat;
        new KeyInfo.Decoder();
    }

    public KeyInfo(ObjectIdentifier oid, DataPair params) {
        this.oid = oid;
        this.params = params;
    }

    public final ObjectIdentifier getOid() {
        return this.oid;
    }

    public final DataPair getParams() {
        return this.params;
    }

    @Override
    public final Tag getFormatType() {
        return formatType;
    }

    @Override
    public final byte[] toBytes() {
        return Asn1Codec.CodecCore.encode(this);
    }

    @Override
    public final void writeTo(OutputStream stream) throws IOException {
        this.writeAs(formatType, stream);
    }

    @Override
    public final void writeAs(Tag tag, OutputStream stream) throws IOException {
        Asn1Codec2 sequence;
        (sequence = new Asn1Codec2()).add(this.oid);
        sequence.add(this.params);
        sequence.writeAs(tag, stream);
    }

    public static final class Decoder implements BodyDecoderFactory {
        private Asn1Codec2.SequenceTemplate registry;

        /**
         * Registration order sets the expected element order, OID first and then DataPair,
         * matching writeAs.
         */
        public Decoder() {
            Asn1Codec2.SequenceTemplate template = Asn1Codec2.newTemplate();
            this.registry = template;
            template.register(new ObjectIdentifier.Decoder());
            this.registry.register(new DataPair.Decoder());
        }

        @Override
        public final boolean supports(Tag tag) {
            return KeyInfo.formatType.equals(tag);
        }

        @Override
        public final ASN1Value read(InputStream stream) throws IOException {
            return this.readAs(KeyInfo.formatType, stream);
        }

        @Override
        public final ASN1Value readAs(Tag tag, InputStream stream) throws IOException {
            // Elements are taken by index and cast, so a sequence whose elements decode to other
            // types fails with ClassCastException.
            Asn1Codec2 sequence = (Asn1Codec2) this.registry.parse(tag, stream);
            KeyInfo keyInfo = new KeyInfo((ObjectIdentifier)sequence.get(0), (DataPair)sequence.get(1));
            return keyInfo;
        }
    }
}
