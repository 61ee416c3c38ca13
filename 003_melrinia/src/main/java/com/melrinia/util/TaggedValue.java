package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An explicitly tagged value: a constructed element with its own tag that holds the full
 * encoding of the inner value.
 */
public class TaggedValue extends TaggedObject2 {
    private final Asn1Tag tag;
    private final TaggedEncodable content;

    public TaggedValue(Asn1Tag tag, TaggedEncodable content) {
        super(tag, content);
        this.tag = tag;
        this.content = content;
    }

    /**
     * A decoder for a value of the given decoder's type under the explicit tag.
     */
    public static ExplicitTaggedParser template(Asn1Tag tag, Decoder2 decoder) {
        return new ExplicitTaggedParser(tag, decoder);
    }

    public Asn1Tag getTag() {
        return tag;
    }

    public TaggedEncodable getValue() {
        return content;
    }

    public void encode(Asn1Tag outerTag, OutputStream out) throws IOException {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        content.encode(inner);
        new Asn1Object(outerTag, TagClass.CONSTRUCTED, inner.size()).encodeTo(out);
        inner.writeTo(out);
    }
}
