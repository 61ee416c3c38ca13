package com.melrinia.security.file.iit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName. Each name is kept as encoded under its CHOICE tag;
 * the IA5 forms (rfc822Name [1], dNSName [2], uniformResourceIdentifier [6]) print as text.
 */
public final class GeneralNamesParser extends ASN1Structure {
    public static final TypeReader decoder = new GeneralNamesDecoder();

    private final List<AnyValue> names = new ArrayList<AnyValue>();

    /** The CHOICE tag of the name at index: [1] e-mail, [2] DNS name, [4] directory name, [6] URI... */
    private TypeTag getTag(final int index) {
        return names.get(index).tag();
    }

    /** The text of an IA5 name ([1], [2], [6]); null for the other forms. */
    private String getText(final int index) {
        AnyValue name = names.get(index);
        long number = name.tag().getNumber();
        if (!TypeTag.TagClass.CONTEXT_SPECIFIC.equals(name.tag().getTagClass())
                || (number != 1 && number != 2 && number != 6)) {
            return null;
        }
        return new String(content(name), StandardCharsets.US_ASCII);
    }

    private static byte[] content(final AnyValue value) {
        try {
            InputStream in = value.contentStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TypeTag tag() {
        return Asn1Stream.defaultTag;
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        Asn1Stream seq = new Asn1Stream();
        for (AnyValue name : names) {
            seq.add(name);
        }
        seq.encode(type, out);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof GeneralNamesParser && names.equals(((GeneralNamesParser) other).names);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            String name = getText(i);
            text.append(getTag(i)).append(' ').append(name != null ? name : HashUtils.toHex(content(names.get(i))));
        }
        return text.append(']').toString();
    }

    public static GeneralNamesParser decode(final byte[] der) {
        return (GeneralNamesParser) Asn1Util.StreamUtils.decode(decoder, der);
    }

    static final class GeneralNamesDecoder implements TypeReader {
        private final TypeReader names = Asn1Stream.sequenceOf(AnyValue.reader);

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
            Asn1Stream seq = (Asn1Stream) names.decodeWithTag(tag, in);
            GeneralNamesParser result = new GeneralNamesParser();
            for (int i = 0; i < seq.size(); i++) {
                result.names.add((AnyValue) seq.get(i));
            }
            return result;
        }
    }
}
