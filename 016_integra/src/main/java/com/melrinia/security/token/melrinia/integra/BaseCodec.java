/*
 * Base for objects whose identity is their BER encoding. encode() returns BerUtil's bytes for the
 * object, and the one-argument stream encode writes under the subclass's getTag(). Equality and
 * hashing are both computed from those encoded bytes.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class BaseCodec extends LoggingBase implements TaggedEncodable {

    protected BaseCodec(Class clz) {
        super(clz);
    }

    @Override
    public abstract Asn1Tag getTag();

    @Override
    public final byte[] encode() {
        return BerUtil.getEncoded(this);
    }

    @Override
    public void encode(final OutputStream outStream) throws IOException {
        // Subclasses implement only the tagged form. Passing getTag() gives the default tagging,
        // while other callers may supply a different tag.
        encode(getTag(), outStream);
    }

    @Override
    public abstract void encode(final Asn1Tag tag, final OutputStream outStream)
            throws IOException;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if ((obj instanceof TaggedEncodable)) {
            TaggedEncodable comp = (TaggedEncodable) obj;
            // Equality compares encodings, so it holds against any TaggedEncodable with the same bytes,
            // even of another class.
            result = Arrays.equals(
                    BerUtil.getEncoded(this),
                    BerUtil.getEncoded(comp));
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The object is re-encoded on every call, which keeps this in step with equals: equal
        // encodings give equal hashes.
        result = prime * result + Arrays.hashCode(BerUtil.getEncoded(this));
        return result;
    }
}
