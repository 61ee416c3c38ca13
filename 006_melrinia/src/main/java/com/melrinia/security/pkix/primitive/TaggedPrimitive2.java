package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps another ASN1Parameters value and writes it under this primitive's own tag.
 */
public abstract class TaggedPrimitive2 extends AbstractPrimitive implements
        ASN1Parameters {

    protected ASN1Parameters wrapped;

    /**
     * @param primitiveClass
     */
    protected TaggedPrimitive2(Class<?> primitiveClass, ASN1Parameters wrapped) {
        super(primitiveClass);
        this.wrapped = wrapped;
    }

    /**
     * @return the wrapped
     */
    public ASN1Parameters getWrapped() {
        return wrapped;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.asn1.ASN1Parameters#encode(com.melrinia.security.asn1
     * .ASN1Tag, java.io.OutputStream)
     */
    @Override
    public void encode(ASN1Tag tag, OutputStream output) throws IOException {
        // The tag argument is not used. The wrapped value is always written with getTag(), so
        // callers cannot retag it here.
        wrapped.encode(getTag(), output);
    }
}
