package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The alternative decoded by AsnChoice: its value, and the tag of the alternative when it was
 * tagged (the value was then read under that tag).
 */
public class Asn1ChoiceValue extends EncodableBase {
    private final Asn1Tag tag;
    private final TaggedEncodable value;

    public Asn1ChoiceValue(TaggedEncodable value) {
        this(null, value);
    }

    public Asn1ChoiceValue(Asn1Tag tag, TaggedEncodable value) {
        this.tag = tag;
        this.value = value;
    }

    public Asn1Tag getTag() {
        return tag != null ? tag : value.getTag();
    }

    public TaggedEncodable getValue() {
        return value;
    }

    public void encode(Asn1Tag outerTag, OutputStream out) throws IOException {
        value.encode(outerTag, out);
    }
}
