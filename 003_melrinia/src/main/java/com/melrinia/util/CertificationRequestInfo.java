package com.melrinia.util;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * Type class implements the ASN.1 specification of the CertificationRequestInfo.
 *
 */
public class CertificationRequestInfo extends PrimitiveBase {

  /**
   * version: The integer version number allows for differences in the CertificationRequest syntax.
   * For this version of the CertificationRequest, the value shall be zero.
   * A Certificate Management System may handle other versions.
   */
  private final AsnInteger version;

  /**
   * subject: The DistinguishedName of the subject.
   * This is the name of the entity for which the certificate is requested.
   */
  private final com.melrinia.security.pkix.x509.Name subject;

  /**
   * subPubKeyInfo: Public key information about the subject,
   * including the public key algorithm, and the public key itself.
   */
  private final SubjectPublicKeyInfo subjectPublicKeyInfo;


  /**
   * Additional information about the certification request,
   * such as a challenge password that can be used to cancel certification requests.
   */
  private final TaggedValueSet attributes;

  /**
   * Used by fromBytes to rebuild an instance from BER bytes.
   */
  public static final Decoder2 DECODER = new CertificateDecoder();


  /**
   * Constructs a CertificationRequestInfo from subject name and the subject's public key.
   * The attributes set is empty.
   *
   * @param subject           subject of this request.
   * @param subPubKeyInfo subject's public key
   */
  public CertificationRequestInfo(
          com.melrinia.security.pkix.x509.Name subject, SubjectPublicKeyInfo subPubKeyInfo) {
    super(CertificationRequestInfo.class);
    debug("subject = " + subject + ", subPubKeyInfo = " + subPubKeyInfo);
    // Subject and key are mandatory; a request built here starts with version 0 and an empty,
    // mutable attribute set.
    PKIXUtils.verifyNotNull(subject, subPubKeyInfo);

    this.version = new AsnInteger(0L);
    this.subject = subject;
    this.subjectPublicKeyInfo = subPubKeyInfo;
    this.attributes = new TaggedValueSet();
  }

  /**
   * Constructs a CertificationRequestInfo from subject name and the subject's public key.
   * The attributes set is empty.
   *
   * @param subject           subject of this request.
   * @param publicKey subject's public key
   */
  public CertificationRequestInfo(
          com.melrinia.security.pkix.x509.Name subject, PublicKey publicKey) throws DecodingException {
    // Wrapping the key may fail, and that DecodingException reaches the caller.
    this(subject, new SubjectPublicKeyInfo(publicKey));
  }


  /**
   * Constructs a CertificationRequestInfo based on full source data.
   *
   * @param version           version of this request
   * @param subject           subject of this instance
   * @param subPKInfo subject's public key information and the algorithm
   * @param attributes        additional information about the certification request
   */
  CertificationRequestInfo(AsnInteger version,
                           com.melrinia.security.pkix.x509.Name subject, SubjectPublicKeyInfo subPKInfo,
                           TaggedValueSet attributes) {
    super(CertificationRequestInfo.class);
    debug("version=" + version + ", subject=" + subject + ", subPubKeyInfo=" + subPKInfo + ", attributes=" + attributes);
    // Attributes is not null-checked here, but every attribute method and encode use it directly,
    // so callers must pass a set.
    PKIXUtils.verifyNotNull(version, subject, subPKInfo);

    this.version = version;
    this.subject = subject;
    this.subjectPublicKeyInfo = subPKInfo;
    this.attributes = attributes;
  }

  // Public interface.

  /**
   * Return version of the previously constructed CertificationRequestInfo.
   *
   * @return version
   */
  public AsnInteger getVersion() {
    return version;
  }

  /**
   * Return subject of the previously constructed CertificationRequestInfo.
   *
   * @return subject name
   */
  public com.melrinia.security.pkix.x509.Name getSubject() {
    return subject;
  }

  /**
   * Return subject Public Key info of the previously constructed CertificationRequestInfo.
   *
   * @return subPubKeyInfo
   */
  public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
    return subjectPublicKeyInfo;
  }


  /**
   * Adds an attribute to the collection of the request attributes.
   *
   * @param attr an attribute to be added
   */
  public void addAttribute(Attribute attr) {
    debug("attr = " + attr);
    // The attribute field is final, but its contents are not, so attributes can be changed after
    // construction.
    attributes.addValue(attr);
  }

  /**
   * Returns an attribute, with specified index, from the collection of the request attributes
   *
   * @param index index of the attribute
   * @return an attribute, with specified index, from the collection of the request attributes
   */
  public Attribute getAttribute(int index) {
    debug("INDEX = " + index);

    return (Attribute) attributes.getValue(index);
  }

  /**
   * Replaces an attribute, with specified index, from the collection of the request attributes
   * with the other.
   *
   * @param attr  specified attribute
   * @param index index of the attribute
   */
  public void setAttribute(Attribute attr, int index) {
    debug("attr = " + attr + ", index = " + index);

    attributes.set(attr, index);
  }

  /**
   * Clears the collection of the request attributes.
   */
  public void clearAttributes() {
    attributes.clear();
  }

  /**
   * Returns the number of the request attributes.
   *
   * @return number of the request attributes
   */
  public int getAttributeCount() {
    return attributes.size();
  }

  /**
   * Encode structure into specified output stream.
   *
   * @param tag tag (if any) assigned for this value.
   * @param o   stream to write encoding into.
   * @throws IOException an IO exception occurs when attempting to write.
   */
  @Override
  public void encode(Asn1Tag tag, OutputStream o) throws IOException {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(version);
    seq.addElement(subject);
    seq.addElement(subjectPublicKeyInfo);
    // The order version, subject, key info, [0] attributes is fixed by the ASN.1 definition.
    // Reordering changes the encoding and breaks decoding and any signature over it. The [0] set
    // is always written, even when empty.
    seq.addTagged(Asn1Tag.valueOf(0L), attributes);
    // The caller's tag, if any, replaces the default SEQUENCE tag.
    seq.encode(tag, o);
  }

  /**
   * Gets a CertificationRequestInfo that was previously serialized into a byte array.
   *
   * @param binary byte array
   * @return the CertificationRequestInfo stored in the byte array.
   */
  public static CertificationRequestInfo fromBytes(byte[] binary) throws PKIXException {
    try {
      return (CertificationRequestInfo) BerUtil.decode(DECODER, binary);
    } catch (DecodingException e) {
      // Any decoding failure surfaces as PKIXException code 2.
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  /**
   * Renders string describing the instance.
   *
   * @return describing string.
   */
  @Override
  public String toString() {
    return "CertificationRequestInfo [version=" + version + ", subject="
        + subject + ", subjectPKInfo=" + subjectPublicKeyInfo
        + ", attributes=" + attributes + "]";
  }
}
