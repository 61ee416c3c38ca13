package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of an AbstractSequence: subclasses fill the template in their constructor and build
 * their type from decodeSequence in decode(tag, in).
 */
public abstract class AbstractSequenceDecoder implements TypeReader {
    protected final Asn1Stream.SequenceTemplate template = Asn1Stream.newTemplate();

    @Override
    public boolean accepts(final TypeTag tag) {
        return Asn1Stream.defaultTag.equals(tag);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
        return decode(Asn1Stream.defaultTag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
        return decode(tag, in);
    }

    public abstract Encodable decode(TypeTag tag, InputStream in) throws IOException;

    protected final Asn1Stream decodeSequence(final TypeTag tag, final InputStream in) throws IOException {
        return (Asn1Stream) template.decodeWithTag(tag, in);
    }
}
