package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.exception.ExtensionNotFoundException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.KeyIdentifier;
import com.melrinia.security.pkix.x509.GeneralNames;

public class AuthorityKeyIdentifier extends ExtensionBase {

  private   KeyIdentifier keyIdentifier;
  private   GeneralNames generalNames;
  private   AsnInteger authorityCertSerialNumber;

  public final static PolicyOid oid = new PolicyOid("2.5.29.35");

  /**
   * Decoding template shared by every instance and filled once in the static block: tag [0] holds
   * an octet string, [1] GeneralNames and [2] an integer. The decoding constructor reads the
   * elements back by position 0, 1 and 2 and casts them to these types, so the entries must stay
   * in this order.
   */
  private   static final TagTypeMap template;

  static {
      template = ASN1Sequence.newBuilder();
      template.addTagged(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
      template.addTagged(Asn1Tag.valueOf(1L), GeneralNames.TYPE);
      template.addTagged(Asn1Tag.valueOf(2L), AsnInteger.DECODER);
  }

  public AuthorityKeyIdentifier(Extension extension) throws DecodingException {
      super(extension, AuthorityKeyIdentifier.class, oid);
      // Only the inner value bytes are decoded; the super constructor has already compared the
      // extension OID, so a mismatched extension fails before decoding starts.
      ASN1Sequence decoder = ASN1Sequence.decode(template, extension.getExtnValueBytes());

      // The key identifier [0] stays null when its element is absent.
      keyIdentifier = decoder.get(0) == null ? null : new KeyIdentifier((OctetStringValue) decoder.get(0));
      // Absent [1] or [2] elements come back null and are stored as found; the both-or-neither
      // check used by the other constructor and the setters is not run on this path.
      generalNames = (GeneralNames) decoder.get(1);
      authorityCertSerialNumber = (AsnInteger) decoder.get(2);

      debug("keyId=" + keyIdentifier + ", generalNames=" + generalNames + ", certSN=" + authorityCertSerialNumber);
  }

  public AuthorityKeyIdentifier(KeyIdentifier kid, GeneralNames authCerIss, AsnInteger certSerNumber) throws ExtensionException {
      super(AuthorityKeyIdentifier.class);
      debug("kid = " + kid + ", authCerIss = " + authCerIss + ", certSerNumber = " + certSerNumber);
      keyIdentifier = kid;
      generalNames = authCerIss;
      authorityCertSerialNumber = certSerNumber;
      // XOR is true only when exactly one of the two is null. Names set with a null serial gives
      // false ^ true = true and throws; both null gives true ^ true = false, and both set gives
      // false ^ false = false, and these are accepted.
      if ((generalNames == null) ^ (authorityCertSerialNumber == null)) {
          throw new ExtensionException("authCerIss and certSerNumber shall both be present or both be absent");
      }
  }

  public void setGeneralNames(GeneralNames names) throws ExtensionNotFoundException {
      debug("generalNames = " + names);
      // Checks the new names against the serial number already held. Starting with both absent,
      // setting names alone throws, and starting with both present, clearing names alone throws,
      // so this setter cannot switch the pair on or off by itself.
      if ((names == null) ^ (authorityCertSerialNumber == null)) {
          throw new ExtensionNotFoundException("authCerIss and certSerNumber shall both be present or both be absent");
      }
      generalNames = names;
  }

  public GeneralNames getGeneralNames() {
      return generalNames;
  }

  public void setKeyIdentifier(KeyIdentifier keyId) {
      debug("keyIdentifier = " + keyId);
      keyIdentifier = keyId;
  }

  public KeyIdentifier getKeyIdentifier() {
      return keyIdentifier;
  }

  public void setAuthorityCertSerialNumber(AsnInteger serno) throws PKIXException {
      debug("authorityCertSerialNumber = " + serno);
      // Same pairing rule as setGeneralNames, tested against the names already held, so the serial
      // number cannot be switched on or off without the names.
      if ((generalNames == null) ^ (serno == null)) {
          throw new PKIXException("authCerIss and certSerNumber shall both be present or both be absent");
      }
      authorityCertSerialNumber = serno;
  }

  public AsnInteger getAuthorityCertSerialNumber() {
      return authorityCertSerialNumber;
  }

  @Override
  public Extension getExtension(boolean critical) {
      ASN1Sequence encoder = new ASN1Sequence();
      encoder.add(Asn1Tag.valueOf(0L), keyIdentifier);
      // If either field is null, both are left out, so the encoded sequence carries [1] and [2]
      // only together.
      if (generalNames == null || authorityCertSerialNumber == null) {
          // omit the items [1] & [2] from the sequence
      } else {
          encoder.addTagged(Asn1Tag.valueOf(1L), generalNames);
          encoder.addTagged(Asn1Tag.valueOf(2L), authorityCertSerialNumber);
      }
      return buildExtension(oid, critical, encoder.encode());
  }

  /**
   * Mixes the same three fields that equals compares, using the multiplier 31 and counting null as
   * 0, so equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((authorityCertSerialNumber == null) ? 0 : authorityCertSerialNumber.hashCode());
      result = prime * result + ((generalNames == null) ? 0 : generalNames.hashCode());
      result = prime * result + ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
      return result;
  }

  @Override
  public boolean equals(Object obj) {
      if (this == obj) {
          return true;
      } else if (obj == null) {
          return false;
      } else if (getClass() != obj.getClass()) {
          return false;
      }
      AuthorityKeyIdentifier other = (AuthorityKeyIdentifier) obj;
      if (authorityCertSerialNumber == null) {
          if (other.authorityCertSerialNumber != null) {
              return false;
          }
      } else if (!authorityCertSerialNumber.equals(other.authorityCertSerialNumber)) {
          return false;
      }
      if (generalNames == null) {
          if (other.generalNames != null) {
              return false;
          }
      } else if (!generalNames.equals(other.generalNames)) {
          return false;
      }
      if (keyIdentifier == null) {
          if (other.keyIdentifier != null) {
              return false;
          }
      } else if (!keyIdentifier.equals(other.keyIdentifier)) {
          return false;
      }
      return true;
  }

  @Override
  public String toString() {
      return "AuthorityKeyIdentifier [keyIdentifier=" + keyIdentifier + ", generalNames=" + generalNames + ", authorityCertSerialNumber="
              + authorityCertSerialNumber + "]";
  }
}
