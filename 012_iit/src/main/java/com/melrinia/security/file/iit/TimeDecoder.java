package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reader of a time type: its tag, the text of the value parsed to a Date, then create.
 */
public abstract class TimeDecoder implements TypeReader {
    protected abstract TypeTag tag();

    protected abstract String getName();

    protected abstract boolean isConstructed();

    protected abstract ASN1Time create(Date date);

    @Override
    public Encodable decode(final InputStream in) throws IOException {
        return decodeWithTag(tag(), in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag type, final InputStream in) throws IOException {
        Asn1Reader header = new Asn1Reader(in);
        header.expect(type, isConstructed() ? EncodingForm.CONSTRUCTED : EncodingForm.PRIMITIVE);
        if (header.length() < 0 || header.length() > 64) {
            throw new DecodingException("Invalid length of " + getName() + ": " + header.length());
        }
        byte[] text = new byte[(int) header.length()];
        Asn1Util.StreamUtils.readFully(text, in);
        return create(ASN1Time.parse(tag().getNumber(), new String(text, StandardCharsets.US_ASCII)));
    }
}
