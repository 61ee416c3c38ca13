package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class BaseCodec extends LoggingBase implements Asn1Value {

    protected BaseCodec(Class clz) {
        super(clz);
    }

    @Override
    public abstract Asn1Tag getTag();

    @Override
    public final byte[] getEncoded() {
        // Every call encodes afresh; nothing is cached.
        return AnyValue.encoder.encode(this);
    }

    @Override
    public void encode(final OutputStream outStream) throws IOException {
        write(getTag(), outStream);
    }

    @Override
    public abstract void write(final Asn1Tag tag, final OutputStream outStream)
            throws IOException;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if ((obj instanceof Asn1Value)) {
            Asn1Value comp = (Asn1Value) obj;
            // Equality compares encodings, so it holds against any Asn1Value with the same bytes,
            // even of another class.
            result = Arrays.equals(
                    AnyValue.encoder.encode(this),
                    AnyValue.encoder.encode(comp));
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash comes from the same encoding as equals, keeping the two consistent; it re-encodes
        // on every call.
        result = prime * result + Arrays.hashCode(AnyValue.encoder.encode(this));
        return result;
    }
}
