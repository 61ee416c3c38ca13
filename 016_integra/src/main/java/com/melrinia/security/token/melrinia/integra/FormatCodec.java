package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;

public abstract class FormatCodec extends BaseCodec implements Asn1Value {
    /**
     * Every subclass shares this one tag, and getTag cannot override it.
     */
    public final static Asn1Tag defaultFormat = Asn1Encoder.defaultTag;

    protected FormatCodec(Class clz) {
        super(clz);
    }

    @Override
    public final Asn1Tag getTag() {
        return defaultFormat;
    }

    public static abstract class FormatStreamReader implements Asn1Codec {

        protected final Asn1Encoder.SequenceBuilder builder = new Asn1Encoder.SequenceBuilder();

        protected FormatStreamReader() { }

        @Override
        public final boolean matches(final Asn1Tag adopted) {
            // Only the exact default tag matches; any other tag is refused.
            return defaultFormat.equals(adopted);
        }

        @Override
        public final Asn1Value decode(final InputStream ins)
                throws Asn1Exception, IOException {
            // The one-argument form always decodes as if the default tag had been read.
            return decode(defaultFormat, ins);
        }

        @Override
        public abstract Asn1Value decode(final Asn1Tag adopted, final InputStream ins)
                throws Asn1Exception, IOException;

        /**
         * Casts the builder's result; a decode that is not an Asn1Encoder throws
         * ClassCastException.
         */
        protected final Asn1Encoder parseTyped(final Asn1Tag tag, final InputStream ins)
                throws Asn1Exception, IOException {
            return (Asn1Encoder) builder.decode(tag, ins);
        }
    }
}
