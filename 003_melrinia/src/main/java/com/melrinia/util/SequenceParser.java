package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a SEQUENCE OF: every element of the sequence is read with one element decoder.
 */
public class SequenceParser implements Decoder2 {

    private final Decoder2 elementDecoder;

    public SequenceParser(Decoder2 elementDecoder) {
        this.elementDecoder = elementDecoder;
    }

    protected Asn1Tag getTag() {
        return ASN1Sequence.SEQUENCE_TAG;
    }

    protected TaggedValueSet newContainer() {
        return new ASN1Sequence();
    }

    public boolean matchesTag(Asn1Tag tag) {
        return getTag().equals(tag);
    }

    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        return decode(getTag(), in);
    }

    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        Asn1Object header = new Asn1Object(in);
        header.checkTagAndForm(tag, TagClass.CONSTRUCTED);
        TaggedValueSet result = newContainer();
        long remaining = header.getLength();
        while (remaining != 0) {
            if (remaining < 0) {
                Asn1Object next = Asn1Object.decodeFrom(in);
                if (next.isEndOfContents()) {
                    new Asn1Object(in);
                    break;
                }
            }
            CountingInputStream2 counter = new CountingInputStream2(in);
            result.addValue(elementDecoder.decode(counter));
            if (remaining > 0) {
                if (counter.getCount() > remaining)
                    throw new DecodingException("Item went past the end of the " + getClass().getSimpleName());
                remaining -= counter.getCount();
            }
        }
        return result;
    }
}
