package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the ASN.1 character string types: the content octets, primitive or split into
 * segments in the constructed form, are turned into chars by the type's codec.
 */
public abstract class AbstractStringType implements Decoder2 {

    protected abstract Asn1Tag getTag();

    protected abstract Asn1Decoder getCodec();

    protected abstract EncodedValue createValue(char[] chars) throws CharConversionException;

    protected abstract String getTypeName();

    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        return decode(getTag(), in);
    }

    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        try {
            Asn1Object header = new Asn1Object(in);
            header.checkTag(tag);
            byte[] octets = readContent(header, in);
            try {
                return createValue(getCodec().decode(octets, 0, octets.length));
            } catch (CharConversionException e) {
                throw new DecodingException(e.getMessage());
            }
        } catch (DecodingException e) {
            throw new DecodingException(e, getTypeName());
        }
    }

    private static byte[] readContent(Asn1Object header, InputStream in) throws DecodingException, IOException {
        if (header.getForm() == TagClass.PRIMITIVE) {
            byte[] octets = new byte[(int) header.getLength()];
            BerUtil.readFully(octets, in);
            return octets;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        long left = header.getLength();
        while (left != 0) {
            Asn1Object segment = new Asn1Object(in);
            if (left < 0 && segment.isEndOfContents())
                break;
            if (left > 0 && segment.getLength() < 0)
                throw new DecodingException("Indefinite segment in a definite string");
            content.write(readContent(segment, in));
            if (left > 0)
                left -= segment.getEncodedLength();
        }
        return content.toByteArray();
    }
}
