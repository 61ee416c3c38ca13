/*
 * Top-level ASN.1 structure of the keystore file: a sequence of a KeyInfo followed by the
 * encrypted payload as ExtraData. IitKeystore checks the KeyInfo OID and uses its parameters
 * during decryption. parse decodes a byte array through one shared static Decoder that reads both
 * elements in that order. writeAs writes them back in the same order.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class KeystoreEnvelope implements ASN1Value {
    private final KeyInfo keyInfo;
    private final ExtraData payload;
    private static final Tag formatType;
    /**
     * Created once in the static block and used by every parse call.
     */
    private static BodyDecoderFactory decoder;

    static {
        formatType = Asn1Codec2.defaultFormat;
        decoder = new KeystoreEnvelope.Decoder();
    }

    public KeystoreEnvelope(KeyInfo keyInfo, ExtraData payload) {
        this.keyInfo = keyInfo;
        this.payload = payload;
    }

    public final KeyInfo getKeyInfo() {
        return this.keyInfo;
    }

    public final ExtraData getPayload() {
        return this.payload;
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
        (sequence = new Asn1Codec2()).add(this.keyInfo);
        sequence.add(this.payload);
        sequence.writeAs(tag, stream);
    }

    /**
     * Casts the decoded value to KeystoreEnvelope; IitKeystore.load calls this on the raw file
     * bytes.
     */
    public static KeystoreEnvelope parse(byte[] data) {
        return (KeystoreEnvelope)Asn1Codec.CodecCore.decode(decoder, data);
    }

    public static final class Decoder implements BodyDecoderFactory {
        private Asn1Codec2.SequenceTemplate registry;

        public Decoder() {
            Asn1Codec2.SequenceTemplate template = Asn1Codec2.newTemplate();
            this.registry = template;
            template.register(new KeyInfo.Decoder());
            this.registry.register(new ExtraData.Decoder());
        }

        @Override
        public final boolean supports(Tag tag) {
            return KeystoreEnvelope.formatType.equals(tag);
        }

        @Override
        public final ASN1Value read(InputStream stream) throws IOException {
            return this.readAs(KeystoreEnvelope.formatType, stream);
        }

        @Override
        public final ASN1Value readAs(Tag tag, InputStream stream) throws IOException {
            // Element 0 becomes the KeyInfo and element 1 the payload, in the order the decoders
            // were registered.
            Asn1Codec2 sequence = (Asn1Codec2) this.registry.parse(tag, stream);
            KeystoreEnvelope envelope = new KeystoreEnvelope((KeyInfo)sequence.get(0), (ExtraData)sequence.get(1));
            return envelope;
        }
    }
}
