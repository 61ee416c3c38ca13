/*
 * Maps each GeneralName choice to its context tag number, 0 through 8 in declaration order, and
 * finds the choice for a decoded tag.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Tag;

public enum GeneralNameType {

  OTHER_NAME(Asn1Tag.valueOf(0L)),

  RFC822_NAME(Asn1Tag.valueOf(1L)),

  DNS_NAME(Asn1Tag.valueOf(2L)),

  X400_ADDRESS(Asn1Tag.valueOf(3L)),

  DIRECTORY_NAME(Asn1Tag.valueOf(4L)),

  EDI_PARTY_NAME(Asn1Tag.valueOf(5L)),

  UNIFORM_RES_ID(Asn1Tag.valueOf(6L)),

  IP_ADDRESS(Asn1Tag.valueOf(7L)),

  REGISTERED_ID(Asn1Tag.valueOf(8L));

  private Asn1Tag tag;

  /**
   * Returns a clone, so callers cannot change the enum's own array.
   */
  public static GeneralNameType[] copyValues() {
    return values().clone();
  }

  private GeneralNameType(Asn1Tag tag) {
    this.tag = tag;
  }

  public final Asn1Tag getTag() {
    return tag;
  }

  /**
   * Matches on tag number alone and ignores the tag class; a number outside 0 to 8 returns null.
   */
  public static GeneralNameType fromTag(Asn1Tag tag){
    for(int i = 0;i < copyValues().length;i++){
      GeneralNameType type = copyValues()[i];
      if (type.getTag().getNumber() == tag.getNumber())
        return type;
    }
    return null;
  }
}
