package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <pre>
 *   DistributionPointName ::= CHOICE {
 *      fullName                [0] IMPLICIT GeneralNames,
 *      nameRelativeToCRLIssuer [1] IMPLICIT RelativeDistinguishedName
 *   }
 * </pre>
 */
public class DistributionPointName extends AbstractEncodable {
  private final Asn1ChoiceValue value;

  //************************************************************
  // Constructors
  //************************************************************

  /**
   * Creates DistributionPointName from GeneralNames
   * @param fullName GeneralNames
   */
  public DistributionPointName(GeneralNames fullName) {
    logger.debug("fullName = "+fullName);
    // Context tag [0] marks the fullName alternative. isFullName relies on this same tag value.
    this.value = new Asn1ChoiceValue(Asn1Tag.valueOf(0L), fullName);
  }

  /**
   * Creates DistributionPointName from RelativeDistinguishedName
   * @param nameRelativeToCrlIssuer RelativeDistinguishedName
   */
  public DistributionPointName(RelativeDistinguishedName nameRelativeToCrlIssuer) {
    logger.debug("nameRelativeToCRLIssuer = "+nameRelativeToCrlIssuer);
    // Context tag [1] marks the nameRelativeToCRLIssuer alternative, which
    // isNameRelativeToCrlIssuer checks.
    this.value = new Asn1ChoiceValue(Asn1Tag.valueOf(1L), nameRelativeToCrlIssuer);
  }

  // *****************************************************
  // Public Methods
  // *****************************************************

  /**
   * Returns DistributionPoint Name
   * @return Asn1ChoiceValue
   */
  public Asn1ChoiceValue getValue() {
    return value;
  }

  /**
   * Returns true if distribution point name members are GeneralNames
   * @return true if distribution point name members are GeneralNames
   */
  public boolean isFullName() {
    // Only the choice tag is compared. The content type is not examined.
    return value.getTag().equals(Asn1Tag.valueOf(0L));
  }

  /**
   * Returns true if distribution point name is a name relative to the CRL issuer
   * @return true if distribution point name is a RelativeDistinguishedName
   */
  public boolean isNameRelativeToCrlIssuer() {
    return value.getTag().equals(Asn1Tag.valueOf(1L));
  }

  //************************************************************
  // Encode/Decode
  //************************************************************
  public static final Decoder2 TEMPLATE = new ChoiceDecoder();

  // *****************************************************
  // Abstract Method Implementations From Encodable
  // *****************************************************

  @Override
  public void encode(Asn1Tag tag, OutputStream sink) throws IOException {
    // The tag passed in by the caller is forwarded to the choice value, which decides how it is
    // applied.
    value.encode(tag, sink);

  }

  @Override
  public Asn1Tag getTag() {
    // Reports the tag of the chosen alternative, [0] or [1], rather than a fixed tag for this
    // type.
    return value.getTag();
  }

  // *****************************************************
  // Logging variables and Log objects
  // *****************************************************

  static final PkixLogger logger = PkixLoggerFactory.getLogger(DistributionPointName.class);

  // *****************************************************
  // toString() method
  // *****************************************************
  @Override
  public String toString() {
    return "DistributionPointName [value="
            + value
            + "]";
  }
}
