/*
 * Represents the CMS CertificateChoices CHOICE as one wrapped value plus a Type naming which of
 * the three alternatives it is. The factory methods pair each alternative with its matching type.
 * getTag derives the encoding tag from that type, and typeOf maps a decoded tag number back to a
 * type. The typed getters cast the wrapped value only when the type matches and otherwise return
 * null, so callers check isX or the null result before using it.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1Util;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.ChoicePrimitive;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SignedCertificate;
import com.melrinia.util.Asn1Assert;

public class CertificateChoices extends ChoicePrimitive<CertificateChoices>
{
  // CertificateChoices ::= CHOICE {
  // certificate Certificate,
  // v2AttrCert [2] AttributeCertificateV2,
  // other [3] OtherCertificateFormat }

  private final CertificateChoices.Type type;

  public CertificateChoices.Type getType()
  {
    return this.type;
  }

  public static enum Type
  {
    CERTIFICATE, V2ATTR_CERT, OTHER;
    public static Type[] getValues()
    {
      return (Type[])values().clone();
    }
  }

  /**
   * Package-private so a decoder can pair any type with any decoded value; the public factories
   * below always keep the type and the value matched.
   */
  CertificateChoices(Type type, TaggedEncodable presets)
  {
    super(CertificateChoices.class, presets);
    this.type = type;
  }

  public static CertificateChoices ofCertificate(Certificate certificate)
  {
    return new CertificateChoices(Type.CERTIFICATE, certificate);
  }

  public static CertificateChoices ofAttrCert(SignedCertificate attrCert)
  {
    return new CertificateChoices(Type.V2ATTR_CERT, attrCert);
  }

  public static CertificateChoices ofOther(OtherCertificateFormat other)
  {
    return new CertificateChoices(Type.OTHER, other);
  }

  public static CertificateChoices decode(byte[] encoded)
    throws PKIXException
  {
    try
    {
      // A decoding failure surfaces as PKIXException with code 2; the result is cast, so TEMPLATE
      // must yield a CertificateChoices.
      return (CertificateChoices)ASN1Util.decode(TEMPLATE, encoded);
    }
    catch (DecodingException ex)
    {
      throw new PKIXException(2, ex);
    }
  }

  public static final Decoder2 TEMPLATE = new CertificateChoicesDecoder();

  @Override
  public Asn1Tag getTag()
  {
    Asn1Tag tag;
    // A plain certificate keeps the certificate's own tag, while the other two alternatives use
    // context tags [2] and [3], the same numbers typeOf reads back.
    switch (this.type)
    {
    case CERTIFICATE:
      tag = Certificate.TAG;
      break;
    case V2ATTR_CERT:
      tag = Asn1Tag.valueOf(2L);
      break;
    default:
      // The enum has three values, so only OTHER can reach this branch.
      Asn1Assert.assertTrue(this.type == Type.OTHER);
      tag = Asn1Tag.valueOf(3L);
    }
    return tag;
  }

  public Certificate getCertificate()
  {
    return (this.type == Type.CERTIFICATE) ? (Certificate)this.wrapped : null;
  }

  public SignedCertificate getAttrCert()
  {
    return (this.type == Type.V2ATTR_CERT) ? (SignedCertificate)this.wrapped : null;
  }

  public OtherCertificateFormat getOther()
  {
    return (this.type == Type.OTHER) ? (OtherCertificateFormat)this.wrapped : null;
  }

  public boolean isCertificate()
  {
    if (this.type == Type.CERTIFICATE) return true; return false;
  }

  public boolean isAttrCert()
  {
    if (this.type == Type.V2ATTR_CERT) return true; return false;
  }

  public boolean isOther()
  {
    if (this.type == Type.OTHER) return true; return false;
  }

  // Maps the tag of a decoded alternative to its choice type
  static Type typeOf(Asn1Tag tag)
  {
    Type type;
    // The tag number is narrowed to int, and any number other than 2 or 3, for example 16, falls
    // to CERTIFICATE, so an unexpected tag is reported as a certificate rather than rejected.
    switch ((int)tag.getNumber())
    {
    case 2:
      type = Type.V2ATTR_CERT;
      break;
    case 3:
      type = Type.OTHER;
      break;
    default:
      type = Type.CERTIFICATE;
    }
    return type;
  }
}
