/*
 * Decodes a value with the Attribute template, which the constructor hands to the superclass as
 * its delegate, then wraps the resulting TaggedValueSet in an Attributes object.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

final class AttributeTemplate extends AbstractWrappedDecoder {
    public AttributeTemplate() {
        super(Attribute.TEMPLATE);
    }
    
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream source) throws DecodingException, IOException {
        // The cast expects the delegate to return a TaggedValueSet; any other result raises
        // ClassCastException rather than DecodingException.
        return new Attributes((TaggedValueSet)this.delegate.decode(tag, source));
    }
}
