package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A certificate's issuer or subject name: Name ::= RDNSequence, SEQUENCE OF RDN.
 */
public final class AccessDescriptionValue extends ASN1Structure {
    public static final TypeReader DECODER = new NameDecoder();

    private final Asn1Stream rdns;

    AccessDescriptionValue(final Asn1Stream rdns) {
        this.rdns = rdns;
    }

    @Override
    public TypeTag tag() {
        return Asn1Stream.defaultTag;
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        rdns.encode(type, out);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AccessDescriptionValue && rdns.equals(((AccessDescriptionValue) other).rdns);
    }

    @Override
    public String toString() {
        return "Name [rdns=" + rdns + "]";
    }

    static final class NameDecoder implements TypeReader {
        private final TypeReader sequence = Asn1Stream.sequenceOf(RDN.DECODER);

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
            return new AccessDescriptionValue((Asn1Stream) sequence.decodeWithTag(tag, in));
        }
    }
}
