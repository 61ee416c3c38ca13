/*
 * Represents an ASN.1 BOOLEAN. encode writes a header from the caller's tag and the primitive
 * form, then one content octet. The nested decoder reads a header, checks it against the expected
 * tag and form, then reads one octet and maps it back to a value. DECODER is the instance that
 * templates elsewhere register, as BasicConstraints does.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ASN1Boolean extends ASN1Structure {
    public static final TypeTag TAG = new TypeTag(TypeTag.TagClass.UNIVERSAL, 1L);
    public static final EncodingForm ENCODING = EncodingForm.PRIMITIVE;

    public static final TypeReader DECODER = new ASN1BooleanDecoder();

    private final boolean value;

    @Override
    public final TypeTag tag() {
        return TAG;
    }

    @Override
    public final void encode(final TypeTag taggingTag, final OutputStream output) throws IOException {
        // The third argument, 1, agrees with the one content octet written right after the header.
        new Asn1Reader(taggingTag, ENCODING, 1).encode(output);
        // True is written as 0xFF and false as 0x00, the DER forms.
        if (value) {
            output.write(0xFF);
        } else {
            output.write(0x00);
        }
    }

    public ASN1Boolean(final boolean v) {
        this.value = v;
    }

    public final boolean getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return value ? "true" : "false";
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof ASN1Boolean)) {
            return false;
        }
        final ASN1Boolean other = (ASN1Boolean) obj;
        return this.tag().equals(ASN1Boolean.TAG) && this.value == other.value;
    }

    public static final class ASN1BooleanDecoder implements TypeReader {
        @Override
        public final boolean accepts(final TypeTag tag) {
            return tag.equals(ASN1Boolean.TAG);
        }

        @Override
        public final Encodable decode(final InputStream input) throws IOException {
            // Untagged decoding is decoding with the universal BOOLEAN tag.
            return decodeWithTag(ASN1Boolean.TAG, input);
        }

        @Override
        public final Encodable decodeWithTag(final TypeTag taggingTag, final InputStream input) throws IOException {
            try {
                final Asn1Reader header = new Asn1Reader(input);
                header.expect(taggingTag, ASN1Boolean.ENCODING);
                // One octet is read after the header; -1 means the stream ended first.
                final int b = input.read();
                if (b == -1) {
                    throw new DecodingException("End-of-file reached while decoding ASN1Boolean");
                } else if (b == 0) {
                    return new ASN1Boolean(false);
                } else {
                    return new ASN1Boolean(true);
                }
            } catch (final DecodingException ex) {
                // Rewraps DecodingException with "ASN1Boolean" as context. Other exceptions propagate
                // unchanged.
                throw new DecodingException(ex, "ASN1Boolean");
            }
        }
    }
}
