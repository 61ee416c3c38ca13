package com.melrinia.security.pkix.primitive;


import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps another TaggedEncodable value and writes it under this primitive's own tag.
 */
public abstract class TaggedPrimitive2 extends PrimitiveBase implements
        TaggedEncodable {

    protected TaggedEncodable wrapped;

    /**
     * @param primitiveClass
     */
    protected TaggedPrimitive2(Class<?> primitiveClass, TaggedEncodable wrapped) {
        super(primitiveClass);
        this.wrapped = wrapped;
    }

    /**
     * @return the wrapped
     */
    public TaggedEncodable getWrapped() {
        return wrapped;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * TaggedEncodable#encode(com.melrinia.util
     * .Asn1Tag, java.io.OutputStream)
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream output) throws IOException {
        // The tag argument is not used. The wrapped value is always written with getTag(), so
        // callers cannot retag it here.
        wrapped.encode(getTag(), output);
    }
}
