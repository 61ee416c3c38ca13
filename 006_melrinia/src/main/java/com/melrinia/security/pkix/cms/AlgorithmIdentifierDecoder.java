/*
 * Decodes an encoded set of algorithm identifiers. The constructor hands
 * AlgorithmIdentifier.TEMPLATE to the superclass, and decode lets the inherited delegate parse the
 * elements before wrapping the resulting TaggedValueSet in an AlgorithmIdentifiers object.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;

final class AlgorithmIdentifierDecoder
    extends AbstractWrappedDecoder {

  public AlgorithmIdentifierDecoder() {
    super(AlgorithmIdentifier.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag,
                                InputStream in)
                                throws DecodingException, IOException {
    // The registry result is expected to be a TaggedValueSet; anything else fails the cast.
    TaggedValueSet algorithms = (TaggedValueSet) delegate.decode(tag, in);
    AlgorithmIdentifiers ai = new AlgorithmIdentifiers();
    // The field is assigned the decoded set's reference, so the returned object holds that same
    // set rather than a copy.
    ai.elements = algorithms;
    return ai;
  }
}
