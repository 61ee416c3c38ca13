package com.melrinia.security.token.author.securetoken318;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class TaggedWrapper extends AbstractEncodable2 {

    private static EncodingKind tagKind = EncodingKind.CONSTRUCTED;

    private final Encodable content;
    private final Tag tag;

    /**
     * Both the tag and the content must be non-null.
     */
    public TaggedWrapper(Tag tag2, Encodable content2) {
        boolean z;
        if (tag2 == null || content2 == null) {
            z = false;
        } else {
            z = true;
        }
        AnyAsn1Object.Asn1Utils.assertTrue(z);
        this.content = content2;
        this.tag = tag2;
    }

    @Override
    public Tag getTag() {
        return this.tag;
    }

    @Override
    public void encode(Tag tag2, OutputStream os) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        this.content.encode(bOut);
        byte[] bytes = bOut.toByteArray();
        new DerHeader(tag2, tagKind, bytes.length).encode(os);
        os.write(bytes);
    }

    public static TaggedEncoder wrapTagged(Tag tag2, Codec content2) {
        return new TaggedEncoder(tag2, content2);
    }

    public static final class TaggedEncoder implements Codec {

        public TaggedEncoder(Tag tag2, Codec content2) {
        }

    }

}
