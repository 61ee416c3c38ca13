/*
 * Decodes a SET of AttributeTypeAndValue elements into a RelativeDistinguishedName. It rejects an
 * empty set, so decoded values keep the same non-empty rule the class enforces on removal.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Set;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;

import java.io.IOException;
import java.io.InputStream;

final class RdnDecoder extends AbstractPrimitiveDecoder2 {

  public RdnDecoder() {
    super(AttributeTypeAndValue.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
    Asn1Set set = (Asn1Set) registry.decode(tag, in);
    // size() cannot be negative, so this only catches a SET with zero members.
    if (set.size() <= 0) {
      throw new DecodingException("RDN must have at least 1 element.");
    }

    return new RelativeDistinguishedName(set);
  }

}
