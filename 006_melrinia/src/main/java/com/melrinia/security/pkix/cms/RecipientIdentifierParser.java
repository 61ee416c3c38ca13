package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a RecipientIdentifier, either an IssuerAndSerialNumber or an octet string under context
 * tag [0].
 */
final class RecipientIdentifierParser extends BaseDecoder
{
  public RecipientIdentifierParser() {
    this.template.addAlternative(IssuerAndSerialNumber.TEMPLATE);
    this.template.addAlternative(ASN1Tag.contextSpecific(0L), Asn1OctetString.TEMPLATE);
  }

  @Override
  public final ASN1Parameters decode(InputStream encoded)
    throws ASN1Exception, IOException
  {
    // The alternative template yields a tagged value, so the tag selects the choice type before
    // the inner value is unwrapped.
    ASN1TaggedValue entity = (ASN1TaggedValue)this.template.decode(encoded);
    RecipientIdentifier.Type type = RecipientIdentifier.getType(entity.getTag());

    ASN1Parameters presets = entity.getValue();

    return new RecipientIdentifier(type, presets);
  }
}
