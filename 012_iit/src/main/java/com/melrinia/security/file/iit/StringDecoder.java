package com.melrinia.security.file.iit;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of a string type: the content bytes through the type's CharCodec, then create.
 */
public abstract class StringDecoder implements TypeReader {
    public abstract TypeTag tag();

    protected abstract CharCodec createCodec();

    protected abstract ASN1String create(char[] chars) throws CharConversionException;

    protected abstract String getName();

    @Override
    public Encodable decode(final InputStream in) throws IOException {
        return decodeWithTag(tag(), in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag type, final InputStream in) throws IOException {
        Asn1Reader header = new Asn1Reader(in);
        header.expect(type, EncodingForm.PRIMITIVE);
        if (header.length() < 0 || header.length() > Integer.MAX_VALUE) {
            throw new DecodingException("Invalid length of " + getName() + ": " + header.length());
        }
        byte[] content = new byte[(int) header.length()];
        Asn1Util.StreamUtils.readFully(content, in);
        try {
            return create(createCodec().decodeChars(content, 0, content.length));
        } catch (CharConversionException e) {
            throw new DecodingException(getName() + ": " + e.getMessage());
        }
    }
}
