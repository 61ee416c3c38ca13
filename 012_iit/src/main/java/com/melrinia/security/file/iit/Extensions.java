package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A certificate's extensions: Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension.
 */
public final class Extensions extends ASN1Structure {
    public static final TypeReader DECODER = new ExtensionsDecoder();

    private final Asn1Stream extensions;

    Extensions(final Asn1Stream extensions) {
        this.extensions = extensions;
    }

    public int size() {
        return extensions.size();
    }

    public Encodable get(final int index) {
        return extensions.get(index);
    }

    /** The extension with the OID, or null. */
    public EncodedExtension get(final ObjectIdentifier oid) {
        for (int i = 0; i < extensions.size(); i++) {
            EncodedExtension extension = (EncodedExtension) extensions.get(i);
            if (extension.getOid().equals(oid)) {
                return extension;
            }
        }
        return null;
    }

    public List getList() throws Asn1CauseException {
        List list = new ArrayList();
        for (int i = 0; i < extensions.size(); i++) {
            list.add(extensions.get(i));
        }
        return list;
    }

    @Override
    public TypeTag tag() {
        return Asn1Stream.defaultTag;
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        extensions.encode(type, out);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Extensions && extensions.equals(((Extensions) other).extensions);
    }

    @Override
    public String toString() {
        return extensions.toString();
    }

    static final class ExtensionsDecoder implements TypeReader {
        private final TypeReader sequence = Asn1Stream.sequenceOf(EncodedExtension.decoder);

        @Override
        public boolean accepts(final TypeTag tag) {
            return Asn1Stream.defaultTag.equals(tag);
        }

        @Override
        public Encodable decode(final java.io.InputStream in) throws IOException {
            return decodeWithTag(Asn1Stream.defaultTag, in);
        }

        @Override
        public Encodable decodeWithTag(final TypeTag tag, final java.io.InputStream in) throws IOException {
            Asn1Stream seq = (Asn1Stream) sequence.decodeWithTag(tag, in);
            if (seq.size() == 0) {
                throw new DecodingException("Extensions must have at least 1 element.");
            }
            return new Extensions(seq);
        }
    }
}
