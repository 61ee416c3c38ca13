package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A certificate extension as encoded: Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER,
 * critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }. The typed extensions decode its value.
 */
public final class EncodedExtension extends ASN1Structure {
    public static final TypeReader decoder = new ExtensionDecoder();

    private final ObjectIdentifier oid;
    private final boolean critical;
    private final ByteString value;

    public EncodedExtension(final ObjectIdentifier oid, final boolean critical, final ByteString value) {
        HashUtils.validate(oid, value);
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public ObjectIdentifier getOid() {
        return oid;
    }

    public boolean isCritical() {
        return critical;
    }

    /** The DER encoding the extension's own type decodes. */
    public byte[] getValue() {
        return value.getContent();
    }

    @Override
    public TypeTag tag() {
        return Asn1Stream.defaultTag;
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        Asn1Stream seq = new Asn1Stream();
        seq.add(oid);
        // DER leaves out a field equal to its DEFAULT
        if (critical) {
            seq.add(new ASN1Boolean(true));
        }
        seq.add(value);
        seq.encode(type, out);
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof EncodedExtension)) {
            return false;
        }
        EncodedExtension ext = (EncodedExtension) other;
        return oid.equals(ext.oid) && critical == ext.critical && value.equals(ext.value);
    }

    @Override
    public String toString() {
        return "Extension [extnId=" + oid + ", critical=" + critical + ", extnValue=" + HashUtils.toHex(getValue()) + "]";
    }

    static final class ExtensionDecoder implements TypeReader {
        private final Asn1Stream.SequenceTemplate template = Asn1Stream.newTemplate();

        ExtensionDecoder() {
            template.add(ObjectIdentifier.decoder);
            template.add(ASN1Boolean.DECODER, new ASN1Boolean(false));
            template.add(ByteString.decoder);
        }

        @Override
        public boolean accepts(final TypeTag tag) {
            return template.accepts(tag);
        }

        @Override
        public Encodable decode(final java.io.InputStream in) throws IOException {
            return decodeWithTag(Asn1Stream.defaultTag, in);
        }

        @Override
        public Encodable decodeWithTag(final TypeTag tag, final java.io.InputStream in) throws IOException {
            Asn1Stream seq = (Asn1Stream) template.decodeWithTag(tag, in);
            return new EncodedExtension((ObjectIdentifier) seq.get(0), ((ASN1Boolean) seq.get(1)).getValue(),
                    (ByteString) seq.get(2));
        }
    }
}
