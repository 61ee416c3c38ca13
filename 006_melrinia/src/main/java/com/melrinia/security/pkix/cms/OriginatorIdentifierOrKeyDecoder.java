/*
 * Decodes a choice among three alternatives: an untagged IssuerAndSerialNumber form, an octet
 * string under context tag 0 and a PublicKeyInfo structure under context tag 1. The template
 * selects the alternative, and decode maps the chosen tag to an OriginatorIdentifierOrKey.Type and
 * pairs that type with the decoded value.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class OriginatorIdentifierOrKeyDecoder
   extends SequenceBasedParser {

  public OriginatorIdentifierOrKeyDecoder() {
    template.addChoice(IssuerAndSerialNumber.PARSER);
    template.addChoice(Asn1Tag.valueOf(0), OctetStringValue.DECODER);
    template.addChoice(Asn1Tag.valueOf(1), PublicKeyInfo.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(InputStream in)
                                throws DecodingException, IOException {
    Asn1ChoiceValue choice = (Asn1ChoiceValue) template.decode(in);
    // The type is chosen from the tag alone, so changing a tag in the constructor changes which
    // Type this lookup yields.
    OriginatorIdentifierOrKey.Type type = OriginatorIdentifierOrKey.typeOf(choice.getTag());
    TaggedEncodable value = choice.getValue();
    return new OriginatorIdentifierOrKey(type, value);
  }
}
