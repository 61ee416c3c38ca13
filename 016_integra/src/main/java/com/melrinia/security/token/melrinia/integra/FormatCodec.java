/*
 * Ties a codec to the ASN.1 SEQUENCE tag in both directions. Encoders always report defaultFormat
 * as their tag. The nested reader accepts only that tag, supplies it when no tag is given, and
 * lets subclasses decode through a shared TagTypeMap.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;

import java.io.IOException;
import java.io.InputStream;

public abstract class FormatCodec extends BaseCodec implements TaggedEncodable {
    public final static Asn1Tag defaultFormat = ASN1Sequence.SEQUENCE_TAG;

    protected FormatCodec(Class clz) {
        super(clz);
    }

    @Override
    public final Asn1Tag getTag() {
        // Being final, no subclass can change the tag that the one-argument encode writes under.
        return defaultFormat;
    }

    public static abstract class FormatStreamReader implements Decoder2 {

        /**
         * This is the per-reader TagTypeMap that parseTyped decodes through; subclasses populate
         * it.
         */
        protected final TagTypeMap template = new TagTypeMap();

        protected FormatStreamReader() { }

        @Override
        public final boolean matchesTag(final Asn1Tag adopted) {
            return defaultFormat.equals(adopted);
        }

        @Override
        public final TaggedEncodable decode(final InputStream ins)
                throws DecodingException, IOException {
            // Untagged decoding is routed to the subclass's tagged decode with defaultFormat, so a
            // subclass implements only one decode method.
            return decode(defaultFormat, ins);
        }

        @Override
        public abstract TaggedEncodable decode(final Asn1Tag adopted, final InputStream ins)
                throws DecodingException, IOException;

        /**
         * Casts the builder's result; a decode that is not an ASN1Sequence throws
         * ClassCastException.
         */
        protected final ASN1Sequence parseTyped(final Asn1Tag tag, final InputStream ins)
                throws DecodingException, IOException {
            return (ASN1Sequence) template.decode(tag, ins);
        }
    }
}
