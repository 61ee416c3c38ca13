/*
 * Explicit ASN.1 tagging: the content's complete encoding, with its own header, goes inside a
 * constructed header carrying the outer tag. Both the tag and the content must be non-null, which
 * the constructor asserts.
 */
package com.melrinia.security.token.author.securetoken318;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class TaggedWrapper extends AbstractEncodable2 {

    private static EncodingKind tagKind = EncodingKind.CONSTRUCTED;

    private final Encodable content;
    private final Tag tag;

    /**
     * A null tag or null content fails the assertion with AsnRuntimeException.
     */
    public TaggedWrapper(Tag tag, Encodable content) {
        boolean bothPresent;
        if (tag == null || content == null) {
            bothPresent = false;
        } else {
            bothPresent = true;
        }
        AnyAsn1Object.Asn1Utils.assertTrue(bothPresent);
        this.content = content;
        this.tag = tag;
    }

    @Override
    public Tag getTag() {
        return this.tag;
    }

    @Override
    public void encode(Tag tag, OutputStream os) throws IOException {
        // The content is buffered first because the outer header needs its full length before any
        // byte is written.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        this.content.encode(bOut);
        byte[] bytes = bOut.toByteArray();
        // The tag parameter hides the field, so the caller's tag is written and the stored one is
        // not.
        new DerHeader(tag, tagKind, bytes.length).encode(os);
        os.write(bytes);
    }

    public static TaggedEncoder wrapTagged(Tag tag, Codec content) {
        return new TaggedEncoder(tag, content);
    }

    public static final class TaggedEncoder implements Codec {

        public TaggedEncoder(Tag tag, Codec content) {
        }

    }

}
