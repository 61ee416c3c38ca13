/*
 * Holds a choice between a GeneralNames under tag 0 and a RelativeDistinguishedName under tag 1,
 * stored as a TaggedChoice. Each constructor picks the tag, and the two is* methods test it.
 * Encoding and getTag forward to the stored choice.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Value;
import com.melrinia.security.asn1.TaggedChoice;
import com.melrinia.security.pkix.log.Logger;
import com.melrinia.security.pkix.log.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class DistributionPointName extends Asn1Value {

  /**
   * Set once by a constructor, and its tag (0 or 1) is the only record of which alternative is
   * held.
   */
  private final TaggedChoice value;

  public static final Decoder2 TEMPLATE = new DistributionPointNameDecoder();

  static final Logger LOG = LoggerFactory.getLogger(DistributionPointName.class);

  public DistributionPointName(GeneralNames fullName) {
    LOG.debug("fullName = " + fullName);
    value = new TaggedChoice(Asn1Tag.valueOf(0), fullName);
  }

  public DistributionPointName(RelativeDistinguishedName nameRelativeToCrlIssuer) {
    LOG.debug("nameRelativeToCRLIssuer = " + nameRelativeToCrlIssuer);
    value = new TaggedChoice(Asn1Tag.valueOf(1), nameRelativeToCrlIssuer);
  }

  public TaggedChoice getValue() {
    return value;
  }
  
  public boolean isFullName() {
    // For example, when the object is built from GeneralNames the tag is 0, so this returns true
    // and isNameRelativeToCrlIssuer returns false.
    return value.getTag().equals(Asn1Tag.valueOf(0));
  }
  
  public boolean isNameRelativeToCrlIssuer() {
    return value.getTag().equals(Asn1Tag.valueOf(1));
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream out) throws IOException {
    // The caller's tag is passed through to the stored choice, which decides how to apply it.
    value.encode(tag, out);
  }

  @Override
  public Asn1Tag getTag() {
    return value.getTag();
  }

  @Override
  public String toString() {
    return "DistributionPointName [value=" + value + "]";
  }

}
