/*
 * Reads one ASN.1 element of any tag from a stream and returns its tag with its bytes, without
 * interpreting the contents. The header is decoded first; a definite length drives a plain byte
 * read, while an undefined length (-1) makes the decoder call itself on each nested element until
 * an end-of-contents element arrives. Explicit tagging is the only supported path.
 */
package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Asn1AnyDecoder implements Decoder2 {    

    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Accepts every tag, so this decoder can take whatever element comes next.
     */
    public boolean matchesTag(Asn1Tag tag) {
        return true;
    }

    public TaggedEncodable decode(InputStream input) throws DecodingException, IOException {
        try {
            Asn1Object encoder = Asn1Object.decodeFrom(input);
            // Indefinite form: nested elements are decoded recursively and their full encodings
            // appended after the header bytes, stopping once the element with tag ZERO has been
            // read and written.
            if (encoder.getLength() == -1) { //undefined length
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                encoder = new Asn1Object(input);
                bout.write(encoder.encode());
                Asn1AnyDecoder decoder = new Asn1AnyDecoder();
                Asn1Value value;
                do {
                    value = (Asn1Value)decoder.decode(input);
                    bout.write(value.getEncodedBytes());
                } while (!value.getTag().equals(Asn1Tag.ZERO));
                //After EOC
                return new Asn1Value(encoder.getTag(), bout.toByteArray());
            } else {
                long length = encoder.getEncodedLength();
                // The contents become one byte array, so the length must fit a non-negative int.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new DecodingException("Invalid length on ASN1Any");
                }
                byte[] data = readContent(input, (int)length);
                return new Asn1Value(encoder.getTag(), data);
            }
        } catch (DecodingException e) {
            // Nested decodes throw DecodingException too, so a failure deep inside is wrapped once
            // per level.
            throw new DecodingException(e, "ASN1Any");
        }
    }

    /**
     * Lengths above 8192 are read in chunks, so memory grows with the bytes actually read rather
     * than the declared length; 20000 reads as 8192, 8192 and 3616.
     */
    private static byte[] readContent(InputStream input, int length) throws DecodingException, IOException {
        if (length <= READ_CHUNK_SIZE) {
            byte[] data = new byte[length];
            BerUtil.readFully(data, input);
            return data;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        int remaining = length;
        while (remaining > 0) {
            byte[] part = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
            BerUtil.readFully(part, input);
            bout.write(part, 0, part.length);
            remaining -= part.length;
        }
        return bout.toByteArray();
    }

    /**
     * An implicit tag would hide the element's own tag, which this decoder needs, so this form
     * always fails.
     */
    public TaggedEncodable decode(Asn1Tag tag, InputStream input) throws DecodingException {
        throw new DecodingException("Implicit tag on ASN1Any");
    }

}
