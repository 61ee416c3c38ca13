/*
 * Decodes one element of a certificate CHOICE and wraps it as a CertificateChoices value. The
 * constructor registers three alternatives on the inherited template: an untagged Certificate, tag
 * [2] read by AlgorithmDigest.DECODER, and tag [3] read by IssuerSerialPair.TEMPLATE. decode reads
 * a single choice from the stream, maps the tag it carried to a CertificateChoices.Type, and pairs
 * that type with the decoded value.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.security.pkix.x509.AlgorithmDigest;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

final class CertificateChoicesParser extends SequenceBasedParser
{
  public CertificateChoicesParser()
  {
    template.addChoice(Certificate.TEMPLATE);
    template.addChoice(Asn1Tag.valueOf(2L), AlgorithmDigest.DECODER);
    template.addChoice(Asn1Tag.valueOf(3L), IssuerSerialPair.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(InputStream in) throws DecodingException,
                                                            IOException
  {
    Asn1ChoiceValue element = (Asn1ChoiceValue) template.decode(in);
    // The type is derived from the tag actually read, so which CertificateChoices accessor applies
    // later depends on which alternative matched here.
    CertificateChoices.Type type = CertificateChoices.typeOf(element.getTag());
    TaggedEncodable choice = element.getValue();
    return new CertificateChoices(type, choice);
  }
}
