package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of an AbstractSet: decoder reads the SET OF with the element reader given; subclasses
 * build their type from it in decode(tag, in).
 */
public abstract class AbstractSetDecoder implements TypeReader {
    protected final TypeReader decoder;

    protected AbstractSetDecoder(final TypeReader elementReader) {
        this.decoder = new AttributeValues.Reader(elementReader);
    }

    @Override
    public boolean accepts(final TypeTag tag) {
        return AttributeValues.tag.equals(tag);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
        return decode(AttributeValues.tag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
        return decode(tag, in);
    }

    public abstract Encodable decode(TypeTag tag, InputStream in) throws IOException;
}
