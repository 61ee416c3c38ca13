package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 SEQUENCE, universal tag 16.
 */
public class ASN1Sequence extends TaggedValueSet {

    /** the tag for a SEQUENCE */
    public static final Asn1Tag SEQUENCE_TAG
            = new Asn1Tag(Asn1TagClass.UNIVERSAL, 16L);

    @Override
    public Asn1Tag getTag() {
        return SEQUENCE_TAG;
    }

    /**
     * Returns a new TagTypeMap.
     *
     * @return a new TagTypeMap.
     */
    public static TagTypeMap newBuilder() {
        return new TagTypeMap();
    }

    /**
     * Returns a new SequenceParser for decoding a Sequence using a given
     * Decoder.
     *
     * @param decoder the decoder used for the elements
     *
     * @return a new SequenceParser for decoding a Sequence using a given
     * Decoder.
     */
    public static SequenceParser newParser(Decoder2 decoder) {
        return new SequenceParser(decoder);
    }

    public static ASN1Sequence decode(Decoder2 decoder, byte[] der)
            throws DecodingException {
        // Throws ClassCastException if the decoder yields something other than an ASN1Sequence.
        return (ASN1Sequence) BerUtil.decode(decoder, der);

    }

    /**
     * Writes this ASN1Sequence to an OutputStream using a specific tag header.
     *
     * @param tag the Asn1Tag to use in the header.
     * @param out the OutputStream to write to.
     * @throws IOException if an IOException occurs on the supplied
     * OutputStream.
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        // A SEQUENCE keeps its elements in their given order, unlike a DER SET, which sorts them.
        encodeInOrder(tag, out);
    }
}
