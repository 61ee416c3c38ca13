package com.melrinia.util;

/**
 * Decodes a SET OF: every element of the set is read with one element decoder.
 */
public class TaggedValueSetReader extends SequenceParser {

    public TaggedValueSetReader(Decoder2 elementDecoder) {
        super(elementDecoder);
    }

    protected Asn1Tag getTag() {
        return TaggedValueSet.TAG;
    }

    protected TaggedValueSet newContainer() {
        return new TaggedValueSet();
    }
}
