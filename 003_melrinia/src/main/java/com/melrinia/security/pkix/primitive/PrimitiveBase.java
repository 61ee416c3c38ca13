package com.melrinia.security.pkix.primitive;

import com.melrinia.security.pkix.log.PkixBaseLogger;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the PKIX structures: each encodes as a SEQUENCE and logs under its own class.
 */
public abstract class PrimitiveBase extends PkixBaseLogger implements TaggedEncodable {

    public static final Asn1Tag TAG = ASN1Sequence.SEQUENCE_TAG;

    protected PrimitiveBase(Class clazz) {
        super(clazz);
    }

    @Override
    public Asn1Tag getTag() {
        return TAG;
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
     * Two structures are equal when they are of one class and have the same DER encoding; the
     * lookups by algorithm, name or certificate identifier compare them this way.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other != null && other.getClass() == getClass()
                && java.util.Arrays.equals(encode(), ((PrimitiveBase) other).encode());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(encode());
    }
}
