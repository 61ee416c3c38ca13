/*
 * Wraps an inner encodable under an explicit ASN.1 tag. Encoding writes the inner value into a
 * buffer to learn its length, then writes a constructed-class header with that length, followed by
 * the buffered bytes. decode and createTemplate both build an ExplicitTaggedParser from a tag and
 * a decoder for the inner content.
 */
package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;


public class TaggedObject2 extends EncodableBase {

    public final static TagClass tagClass = TagClass.CONSTRUCTED;

    private final TaggedEncodable value;
    private final Asn1Tag tag;


    public TaggedObject2(Asn1Tag tag, TaggedEncodable value) {
        // Both the tag and the inner value are required.
        Asn1Assert.assertTrue(null != tag
                && null != value);
        this.value = value;
        this.tag = tag;
    }

    public TaggedEncodable getValue() {
        return value;
    }

    @Override
    public Asn1Tag getTag() {
        return tag;
    }

    public static TaggedObject2 decode(byte[] encoded, Asn1Tag atag,
            Decoder2 contehtDecom) throws DecodingException {
        return (TaggedObject2) BerUtil.decode(new ExplicitTaggedParser(atag,
                contehtDecom), encoded);
    }

    @Override
    public void encode(Asn1Tag atag, OutputStream out) throws IOException {
        // The header carries the content length and comes before the content, so the inner value
        // must be fully encoded first.
        ByteArrayOutputStream subElBuf = new ByteArrayOutputStream();
        value.encode(subElBuf);
        byte[] subEl = subElBuf.toByteArray();
        // The header uses the atag argument, not the stored tag.
        new Asn1Object(atag, tagClass, subEl.length).encodeTo(out);
        out.write(subEl);
    }

    public static ExplicitTaggedParser createTemplate(Asn1Tag atag,
            Decoder2 contehtDecom) {
        return new ExplicitTaggedParser(atag, contehtDecom);
    }

}
