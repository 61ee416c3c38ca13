package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.SequenceParser;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for decoders that hand work to another Decoder2 through a SequenceParser and expect the
 * ElementList tag.
 */
public abstract class AbstractWrappedDecoder implements Decoder2 {

    protected final SequenceParser delegate;

    protected AbstractWrappedDecoder(Decoder2 delegate) {
        // The given decoder is wrapped rather than stored directly. Subclasses reach it only
        // through the adapter.
        this.delegate = new SequenceParser(delegate);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * Decoder2#matchesTag(com.melrinia.
     * util.Asn1Tag)
     */
    @Override
    public boolean matchesTag(Asn1Tag tag) {
        // Only the ElementList tag is accepted, unlike AbstractPrimitiveDecoder, which
        // expects PrimitiveBase.TAG.
        return ElementList.TAG.equals(tag);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * Decoder2#decode(java.io.InputStream)
     */
    @Override
    public TaggedEncodable decode(InputStream input) throws DecodingException, IOException {
        // With no explicit tag, input is treated as tagged with ElementList.TAG.
        return decode(ElementList.TAG, input);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * Decoder2#decode(com.melrinia.util
     * .Asn1Tag, java.io.InputStream)
     */
    @Override
    public abstract TaggedEncodable decode(Asn1Tag tag,
                                          InputStream contents) throws DecodingException, IOException;
}
