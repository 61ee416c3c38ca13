/*
 * Decodes an encoded set of attributes. The constructor gives Attribute.TEMPLATE to the
 * superclass, and decode lets the inherited delegate parse the elements, then returns the
 * resulting TaggedValueSet wrapped in an AttributeSet2.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

final class AttributeDecoder
   extends AbstractWrappedDecoder {

  public AttributeDecoder() {
    super(Attribute.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
                                               throws DecodingException, IOException {
    // The registry result is expected to be a TaggedValueSet; anything else fails the cast.
    TaggedValueSet attributes = (TaggedValueSet) delegate.decode(tag, in);
    // Nothing checks the set's size here, so an empty set is wrapped as it is.
    return new AttributeSet2(attributes);
  }
}
