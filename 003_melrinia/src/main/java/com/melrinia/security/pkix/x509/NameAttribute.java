package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;

/**
 * Enumeration for supported Name DN attributes.
 */
public enum NameAttribute {
  /**
   * Each constant's OID is parsed into a PolicyOid once, when the enum is initialised.
   */
  O("2.5.4.10"), /** O - organizationName */
  PC("2.5.4.17"), /** PC - postalCode */
  PDON("2.5.4.19"), /** PDON - pdon attribute */
  GN("2.5.4.42"), /** GN - givenName */
  SRN("2.5.4.4"), /** SRN - surname */
  /**
   * GIVENNAME duplicates the OID of GN, and SURNAME duplicates the OID of SRN. fromOid therefore
   * never returns GIVENNAME or SURNAME.
   */
  GIVENNAME("2.5.4.42"), /** GIVENNAME - !!! attention givenName and gn have same OIDs */
  SURNAME("2.5.4.4"), /** SURNAME - surname has the same name as srn */
  SN("2.5.4.5"), /** SN - serialNumber */
  STR("2.5.4.9"), /** STR - streetAddress */
  KI("2.5.4.2"), /** KI - knowledgeInformation */
  T("2.5.4.12"), /** T - title attribute */
  E("1.2.840.113549.1.9.1"), /** E - emailAddress attribute */
  DE("2.5.4.13"), /** D - description */
  BC("2.5.4.15"), /** BC - businessCategory */
  C("2.5.4.6"), /** C - countryName */
  L("2.5.4.7"), /** L - localityName */
  PB("2.5.4.18"), /** PB - postOfficeBox */
  CN("2.5.4.3"), /** CN - commonName */
  ST("2.5.4.8"), /** ST - stateOrProvinceName */
  OU("2.5.4.11"); /** OU - organizationalUnitName */

  public static NameAttribute[] copyValues() {
      // Returns a copy, so callers cannot change the shared array.
      return values().clone();
  }

  /** OID */
  private PolicyOid oid;

  /** Constructs NameAttribute element */
  NameAttribute(String oid){
    this.oid = new PolicyOid(oid);
  }

  /**
   * Gets OID
   *
   * @return OID
   */
  public final PolicyOid getOid(){
    return oid;
  }

  /**
   * Returns corresponding enum value from OID string.
   * Returns null if there isn't corresponding enum value.
   * @param oid - OID string (example: 2.5.4.3)
   * @return NameAttribute string
   */
  public static NameAttribute fromOid(final String oid){
    NameAttribute[] values;
    for (NameAttribute val : (values = NameAttribute.copyValues())) {
      // The first match in declaration order wins. An unknown or null oid gives null.
      if (val.getOid().toString().equals(oid)){
        return val;
      }
    }
    return null;
  }
}
