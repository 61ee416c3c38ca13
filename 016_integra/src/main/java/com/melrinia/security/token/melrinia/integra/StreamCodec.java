package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamCodec extends BaseCodec implements Asn1Value {

    protected Asn1Value encoder;

    protected StreamCodec(Class clz, Asn1Value value) {
        super(clz);
        encoder = value;
    }

    @Override
    public void write(Asn1Tag tag, OutputStream outStream) throws IOException {
        // The tag argument is ignored and getTag() is used, so callers cannot re-tag the value.
        encoder.write(getTag(), outStream);
    }

    public static abstract class StreamReader implements Asn1Codec {
        protected final ChoiceValue.AsnChoice choice = new ChoiceValue.AsnChoice();

        protected StreamReader() { }

        @Override
        public final boolean matches(final Asn1Tag adopted) {
            // Whether a tag is accepted is left to the choice object that subclasses fill.
            return choice.matches(adopted);
        }

        @Override
        public final Asn1Value decode(final Asn1Tag adopted, final InputStream ins)
                throws Asn1Exception, IOException {
            // The tag found on the stream is dropped; decoding goes through the one-argument form.
            return decode(ins);
        }
    }
}
