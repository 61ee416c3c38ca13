package com.melrinia.security.pkix.cms;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.esf.CertIdsSequence;
import com.melrinia.security.pkix.esf.RevocationValues;
import com.melrinia.security.pkix.esf.SignaturePolicyIdentifier;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.x509.Certificates;
import com.melrinia.support.SignerLocation;

/**
 * Static factories that pair a fixed attribute identifier with a value; the identifier used is the
 * constant in each return line.
 */
public final class CmsAttributes {

  /**
   * Holds only static methods and is never instantiated.
   */
  private CmsAttributes() {
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-contentType}.
   *  
   *  @param oid the value of attribute
   *  
   *  @return the {@code id-contentType} attribute
   */
  
  public static Attribute contentTypeAttribute(PolicyOid oid)
                                  throws PKIXException {
    // The identifier is fixed here; only the value comes from the caller.
    return new Attribute(CmsObjectIdentifiers.ID_CONTENT_TYPE, oid);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-aa-signingCertificateV2}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-aa-signingCertificateV2} attribute
   */
  
  public static Attribute messageDigestAttribute(SignerInfoSet value)
                                           throws PKIXException {
    // The attribute identifier is ID_AA_SIGNING_CERTIFICATE_V2, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_AA_SIGNING_CERTIFICATE_V2, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-messageDigest}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-messageDigest} attribute
   */
  
  public static Attribute signingCertificateAttribute(OctetStringValue value)
                                           throws PKIXException {
    // The attribute identifier is ID_MESSAGE_DIGEST, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_MESSAGE_DIGEST, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-aa-ets-sigPolicyId}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-aa-ets-sigPolicyId} attribute
   */
  
  public static Attribute signaturePolicyAttribute(SignaturePolicyIdentifier value)
                                           throws PKIXException {
    return new Attribute(CmsObjectIdentifiers.ID_AA_ETS_SIG_POLICY_ID, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-signingTime}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-signingTime} attribute
   */
  
  public static Attribute signingTimeAttribute(Time value)
                                           throws PKIXException {
    return new Attribute(CmsObjectIdentifiers.ID_SIGNING_TIME, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-aa-contentHint}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-aa-contentHint} attribute
   */
  
  public static Attribute contentHintAttribute(ContentInfo2 value)
                                           throws PKIXException {
    return new Attribute(CmsObjectIdentifiers.ID_AA_CONTENT_HINT, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-aa-smimeCapabilities}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-aa-smimeCapabilities} attribute
   */
  
  public static Attribute commitmentTypeAttribute(ContentInfo2 value)
                                           throws PKIXException {
    // The attribute identifier is ID_AA_SMIME_CAPABILITIES, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_AA_SMIME_CAPABILITIES, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-aa-signatureTimeStampToken}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-aa-signatureTimeStampToken} attribute
   */
  
  public static Attribute signerLocationAttribute(SignerLocation value)
                                           throws PKIXException {
    // The attribute identifier is ID_AA_SIGNATURE_TIMESTAMP, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_AA_SIGNATURE_TIMESTAMP, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-aa-contentReference}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-aa-contentReference} attribute
   */
  
  public static Attribute signerAttributesAttribute(CertIdsSequence value)
                                           throws PKIXException {
    // The attribute identifier is ID_AA_CONTENT_REFERENCE_V2, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_AA_CONTENT_REFERENCE_V2, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-ad-signingCertificate}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-ad-signingCertificate} attribute
   */
  
  public static Attribute otherCertificatesAttribute(Certificates value)
                                           throws PKIXException {
    // The attribute identifier is ID_AA_SIGNING_CERTIFICATE_ALT, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_AA_SIGNING_CERTIFICATE_ALT, value);
  }
  
  /**
   *  Creates {@link Attribute} with {@code id-ad-certificateRefs}.
   *  
   *  @param value the value of attribute
   *  
   *  @return the {@code id-ad-certificateRefs} attribute
   */
  
  public static Attribute certificateRefsAttribute(RevocationValues value)
                                           throws PKIXException {
    // The attribute identifier is ID_AA_ESSCERTID_V2, whatever the method name says.
    return new Attribute(CmsObjectIdentifiers.ID_AA_ESSCERTID_V2, value);
  }
}
