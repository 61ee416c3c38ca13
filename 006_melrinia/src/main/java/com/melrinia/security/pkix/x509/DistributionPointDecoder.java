package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * All three fields are optional, so an empty sequence decodes with every element null.
 */
final class DistributionPointDecoder extends AbstractPrimitiveDecoder {

  public DistributionPointDecoder() {
    // The name uses an explicit [0] wrapper, since the inner value is itself a tagged CHOICE.
    builder.addOptional(Asn1TaggedObject.templateOf(ASN1Tag.of(0), DistributionPointName.TEMPLATE));
    builder.addOptional(ASN1Tag.of(1), ReasonFlags.TEMPLATE);
    builder.addOptional(ASN1Tag.of(2), GeneralNames.TEMPLATE);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) throws ASN1Exception {
    Asn1Sequence sequence = decodeSequence(tag, in);
    Asn1TaggedObject nameTagged = (Asn1TaggedObject) sequence.getElement(0);
    // the distribution point name is optional
    DistributionPointName distributionPoint = nameTagged == null ? null : (DistributionPointName) nameTagged.getValue();
    ReasonFlags reasons = (ReasonFlags) sequence.getElement(1);
    GeneralNames crlIssuer = (GeneralNames) sequence.getElement(2);
    // Any constructor failure becomes an ASN1Exception carrying only its message.
    try {
      return new DistributionPoint(distributionPoint, reasons, crlIssuer);
    } catch (Exception e) {
      throw new ASN1Exception(e.getMessage());
    }
  }

}
