/*
 * Decodes a RecipientIdentifier CHOICE. The template accepts either an IssuerAndSerialNumber or an
 * octet string under context tag [0]. decode turns the matched alternative's tag into a
 * RecipientIdentifier type and pairs it with the decoded value.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class RecipientIdentifierParser extends SequenceBasedParser
{
  public RecipientIdentifierParser() {
    this.template.addAlternative(IssuerAndSerialNumber.TEMPLATE);
    this.template.addAlternative(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
  }

  @Override
  public final TaggedEncodable decode(InputStream encoded)
    throws DecodingException, IOException
  {
    // The template returns the matched alternative wrapped with its tag; that tag alone decides
    // the type.
    ASN1TaggedValue entity = (ASN1TaggedValue)this.template.decode(encoded);
    RecipientIdentifier.Type type = RecipientIdentifier.getType(entity.getTag());

    TaggedEncodable presets = entity.getValue();

    return new RecipientIdentifier(type, presets);
  }
}
