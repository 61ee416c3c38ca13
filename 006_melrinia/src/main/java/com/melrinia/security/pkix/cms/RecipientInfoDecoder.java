/*
 * Decodes a choice of five alternatives: an untagged KeyTransRecipientInfo form, OriginatorInfo's
 * parser under context tag 1, and generic Asn1Value content under tags 2, 3 and 4. decode maps the
 * chosen tag to a RecipientInfo.Type and pairs that type with the decoded value.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class RecipientInfoDecoder
   extends SequenceBasedParser {

  public RecipientInfoDecoder() {
    template.addChoice(KeyTransRecipientInfo.TEMPLATE);
    // Tag 1 reuses OriginatorInfo.TEMPLATE, so the value under this tag is whatever that shared
    // parser returns.
    template.addChoice(Asn1Tag.valueOf(1), OriginatorInfo.TEMPLATE);
    template.addChoice(Asn1Tag.valueOf(2), Asn1Value.DECODER);
    template.addChoice(Asn1Tag.valueOf(3), Asn1Value.DECODER);
    template.addChoice(Asn1Tag.valueOf(4), Asn1Value.DECODER);
  }

  @Override
  public final TaggedEncodable decode(InputStream in)
                                throws DecodingException, IOException {
    Asn1ChoiceValue choice = (Asn1ChoiceValue) template.decode(in);
    RecipientInfo.Type type =
              RecipientInfo.typeOf(choice.getTag());
    TaggedEncodable value = choice.getValue();
    return new RecipientInfo(type, value);
  }
}
