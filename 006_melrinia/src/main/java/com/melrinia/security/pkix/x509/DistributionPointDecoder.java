/*
 * Decodes a SEQUENCE of three optional context-tagged fields into a DistributionPoint: a
 * distribution point name wrapped under tag 0, reason flags under tag 1 and CRL issuer names under
 * tag 2. decode reads the fields back by the positions the constructor registers them in. It
 * converts any exception from the DistributionPoint constructor into a DecodingException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class DistributionPointDecoder extends AbstractPrimitiveDecoder {

  public DistributionPointDecoder() {
    // Field 0 is wrapped in a TaggedObject2 rather than tagged directly, so decode has to unwrap
    // it with getValue. Fields 1 and 2 come back as their own types.
    builder.addOptional(TaggedObject2.templateOf(Asn1Tag.valueOf(0), DistributionPointName.TEMPLATE));
    builder.addOptional(Asn1Tag.valueOf(1), ReasonFlags.TEMPLATE);
    builder.addOptional(Asn1Tag.valueOf(2), GeneralNames.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException {
    ASN1Sequence sequence = decodeSequence(tag, in);
    TaggedObject2 nameTagged = (TaggedObject2) sequence.get(0);
    // the distribution point name is optional
    DistributionPointName distributionPoint = nameTagged == null ? null : (DistributionPointName) nameTagged.getValue();
    ReasonFlags reasons = (ReasonFlags) sequence.get(1);
    GeneralNames crlIssuer = (GeneralNames) sequence.get(2);
    // Any constructor failure becomes an DecodingException carrying only its message.
    try {
      return new DistributionPoint(distributionPoint, reasons, crlIssuer);
    } catch (Exception e) {
      throw new DecodingException(e.getMessage());
    }
  }

}
