package com.melrinia.security.pkix.primitive;

import com.melrinia.security.pkix.log.PkixBaseLogger;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the PKIX CHOICE structures: wraps the chosen value and writes it under this
 * structure's own tag (subclasses give the tag of the chosen alternative).
 */
public abstract class TaggedPrimitive extends PkixBaseLogger implements TaggedEncodable {

    protected TaggedEncodable inner;

    protected TaggedPrimitive(Class clazz, TaggedEncodable inner) {
        super(clazz);
        this.inner = inner;
    }

    public TaggedEncodable getInner() {
        return inner;
    }

    @Override
    public Asn1Tag getTag() {
        return inner.getTag();
    }

    @Override
    public byte[] encode() {
        return BerUtil.getEncoded(this);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        encode(getTag(), out);
    }

    /**
     * The tag argument is not used: the wrapped value is always written with getTag().
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        inner.encode(getTag(), out);
    }
}
