package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.SequenceParser;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for decoders that wrap the decoder of an underlying value.
 * Descendants implement {@link #decode(Asn1Tag, InputStream)} and build the
 * resulting object from the value decoded through {@link #delegate}.
 *
 */
public abstract class AbstractTaggedTemplate implements Decoder2 {

    /**
     * The wrapper around the underlying value decoder.
     */
    protected final SequenceParser delegate;
    
    /**
     * Creates a new instance of {@link AbstractTaggedTemplate}.
     * @param value   the encodable value decoder.
     */
    protected AbstractTaggedTemplate(Decoder2 value) {
        // The supplied decoder is wrapped once, and every decode call in a subclass reuses this
        // wrapper.
        delegate = new SequenceParser(value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesTag(Asn1Tag tag) {
        // Only the constructed sequence tag is accepted. Implicitly tagged encodings are not
        // matched by this method.
        return ConstructedSequence.tag.equals(tag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        // Decoding without a tag defaults to the sequence tag, so subclasses only need to handle
        // the tagged form.
        return decode(ConstructedSequence.tag, in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException;
    
}
