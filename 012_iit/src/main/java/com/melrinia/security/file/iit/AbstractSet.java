package com.melrinia.security.file.iit;

/**
 * Base of the certificate's SET OF types, over the elements as AbstractAttributes holds them.
 */
public abstract class AbstractSet extends AbstractAttributes {
    protected final AttributeValues attributes;

    protected AbstractSet(final AttributeValues attributes, final Class type) {
        super(attributes, type);
        this.attributes = attributes;
    }
}
