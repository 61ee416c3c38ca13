/*
 * Wraps another encodable value and writes it under this codec's own tag. The nested reader leaves
 * tag matching to an AsnChoice and routes tagged decoding to the subclass's untagged decode.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamCodec extends BaseCodec implements TaggedEncodable {

    protected TaggedEncodable encoder;

    protected StreamCodec(Class clz, TaggedEncodable value) {
        super(clz);
        encoder = value;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream outStream) throws IOException {
        // The tag argument is not used; the wrapped encoder always receives getTag().
        encoder.encode(getTag(), outStream);
    }

    public static abstract class StreamReader implements Decoder2 {
        protected final EncodedWrapper.AsnChoice choice = new EncodedWrapper.AsnChoice();

        protected StreamReader() { }

        @Override
        public final boolean matchesTag(final Asn1Tag adopted) {
            return choice.matchesTag(adopted);
        }

        @Override
        public final TaggedEncodable decode(final Asn1Tag adopted, final InputStream ins)
                throws DecodingException, IOException {
            // The adopted tag is dropped here, so subclasses decode from the stream alone.
            return decode(ins);
        }
    }
}
