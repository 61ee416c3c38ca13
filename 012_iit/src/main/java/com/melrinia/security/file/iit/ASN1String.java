package com.melrinia.security.file.iit;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the ASN.1 string types: the characters, checked and encoded by the type's CharCodec.
 */
public abstract class ASN1String extends ASN1Structure {
    private final char[] chars;
    private final byte[] content;

    protected ASN1String(final char[] chars) throws CharConversionException {
        this.chars = chars.clone();
        this.content = createCodec().encodeChars(chars, 0, chars.length);
    }

    protected abstract CharCodec createCodec();

    public final String getValue() {
        return new String(chars);
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        new Asn1Reader(type, EncodingForm.PRIMITIVE, content.length).encode(out);
        out.write(content);
    }

    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass() && java.util.Arrays.equals(chars, ((ASN1String) other).chars);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
