/*
 * Models the body of a certificate that gets signed: version, serial, signature algorithm, issuer,
 * validity, subject, public key info, two optional unique identifiers and optional extensions.
 * Codec decodes it with a ten-entry template whose order fixes the positions read back in decode,
 * then builds the object through the constructor for the required parts and setters for the
 * optional ones. encode writes the same order, leaving out the version when it is v1 and each
 * optional part when null. The extension queries return null or an empty set when no extensions
 * were set.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TBSCertificate extends FormatCodec {

  /**
   * Not null after construction, since a null argument is replaced by v1 and there is no setter.
   */
  private Version version;
  private ASN1Integer serialNumber;
  private AlgorithmIdentifier signatureAlgId;
  private Name issuer;
  private Validity validity;
  private Name subject;
  private SubjectPublicKeyInfo subjectPublicKeyInfo;
  /**
   * Optional; null means absent, which is exactly what hasIssuerUID tests.
   */
  private BitStringValue issuerUID;
  private BitStringValue subjectUID;
  /**
   * Optional; when null, getExtensions and getExtension return null and getCriticalExtensionOids
   * returns an empty set.
   */
  private Extensions extensions;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public TBSCertificate(final Version ver, final ASN1Integer serial,
      final AlgorithmIdentifier signAlg, final Name issuer, final Validity validity,
      final Name subject, final SubjectPublicKeyInfo spki) {
    super(TBSCertificate.class);

    debug("ver = " + ver + ", serial = " + Asn1Checks.toHex(serial.toByteArray())
        + ", signAlg = " + signAlg + ", issuer = " + issuer + ", validity = " + validity
        + ", subject = " + subject + ", spki = " + spki);

    Asn1Checks.requireNonNull(serial, signAlg, issuer, validity, subject, spki);

    // A missing version defaults to v1, the value encode leaves out.
    this.version = (ver == null) ? Version.v1 : ver;
    this.serialNumber = serial;
    this.signatureAlgId = signAlg;
    this.issuer = issuer;
    this.validity = validity;
    this.subject = subject;
    this.subjectPublicKeyInfo = spki;
  }

  public final Version getVersion() {
    return this.version;
  }

  public final ASN1Integer getSerialNumber() {
    return this.serialNumber;
  }

  public final Name getIssuer() {
    return this.issuer;
  }

  public final Validity getValidity() {
    return this.validity;
  }

  public final Name getSubject() {
    return this.subject;
  }

  public final SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
    return this.subjectPublicKeyInfo;
  }

  public final void setIssuerUID(final BitStringValue issuerUID) {
    debug("issuerUID = " + issuerUID);
    this.issuerUID = issuerUID;
  }

  public final boolean hasIssuerUID() {
    return (this.issuerUID != null);
  }

  public final BitStringValue getIssuerUID() {
    return this.issuerUID;
  }

  public final void setSubjectUID(final BitStringValue subjectUID) {
    debug("subjectUID = " + subjectUID);
    this.subjectUID = subjectUID;
  }

  public final boolean hasSubjectUID() {
    return (this.subjectUID != null);
  }

  public final BitStringValue getSubjectUID() {
    return this.subjectUID;
  }

  public final void setExtensions(final Extensions exts) {
    debug("exts = " + exts);
    this.extensions = exts;
  }

  /**
   * Returns null, not an empty list, when no extensions were set.
   */
  public final List getExtensions() throws com.melrinia.security.token.melrinia.integra.DecodingException {
    if (this.extensions == null)
      return null;
    return this.extensions.getExtensionList();
  }

  public final boolean hasExtension(final PolicyOid oid) {
    debug("oid = " + oid);
    // Delegates to getExtension, so it is true only when an extension with that OID is found.
    return this.getExtension(oid) != null;
  }

  public final Extension getExtension(final PolicyOid oid) {
    debug("oid = " + oid);
    if (this.extensions == null)
      return null;
    return this.extensions.getExtension(oid);
  }

  /**
   * Collects the string form of each extension OID whose critical flag equals the argument: true
   * gives the critical ones, false the rest. The set is empty when there are no extensions or none
   * match, and repeated OID strings appear once.
   */
  public final Set getCriticalExtensionOids(final boolean isCritical) {
    debug("isCritical = " + isCritical);
    final Set oids = new HashSet();
    if (this.extensions != null) {
      final int sz = this.extensions.size();
      for (int i = 0; i < sz; i++) {
        final Extension ext = (Extension) this.extensions.getElement(i);
        if (ext.isCritical() == isCritical)
          oids.add(ext.getExtnId().toString());
      }
    }
    return oids;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    // Elements are added in the order of Codec's template, because decoding reads them back by
    // position; v3, for example, is written as explicit [0] around integer 2.
    final ASN1Sequence enc = new ASN1Sequence();
    // the default version v1 is not encoded
    if (this.version != Version.v1)
      enc.add(new ASN1Explicit(Asn1Tag.valueOf(0), this.version.getEncodedValue()));
    enc.add(this.serialNumber);
    enc.add(this.signatureAlgId);
    enc.add(this.issuer);
    enc.add(this.validity);
    enc.add(this.subject);
    enc.add(this.subjectPublicKeyInfo);
    // Tags [1] and [2] match the optional template entries at positions 7 and 8; a null UID is
    // passed to the optional add.
    enc.addOptional(Asn1Tag.valueOf(1), this.issuerUID);
    enc.addOptional(Asn1Tag.valueOf(2), this.subjectUID);
    // The extensions sit under explicit tag [3], as the decoder reads them, and are omitted when null.
    enc.addExplicitOptional(Asn1Tag.valueOf(3), this.extensions);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TBSCertificate [version=");
    sb.append(this.version);
    sb.append(", serialNumber=");
    sb.append(this.serialNumber);
    sb.append(", signatureAlgId=");
    sb.append(this.signatureAlgId);
    sb.append(", issuer=");
    sb.append(this.issuer);
    sb.append(", validity=");
    sb.append(this.validity);
    sb.append(", subject=");
    sb.append(this.subject);
    sb.append(", spki=");
    sb.append(this.subjectPublicKeyInfo);
    sb.append(", issuerUID=");
    sb.append(this.issuerUID);
    sb.append(", subjectUID=");
    sb.append(this.subjectUID);
    sb.append(", extensions=");
    sb.append(this.extensions);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      final ASN1Explicit.ExplicitDecoder versionDecoder =
          ASN1Explicit.createDecoder(Asn1Tag.valueOf(0), ASN1Integer.DECODER);
      final ASN1Explicit versionDefault =
          new ASN1Explicit(Asn1Tag.valueOf(0), Version.v1.getEncodedValue());

      // The version entry carries a default, explicit [0] around integer 0, for input that omits
      // the tagged field.
      this.template.add(versionDecoder, versionDefault);
      this.template.add(ASN1Integer.DECODER);
      this.template.add(AlgorithmIdentifier.PARSER);
      this.template.add(Name.DECODER);
      this.template.add(Validity.codec);
      this.template.add(Name.DECODER);
      this.template.add(SubjectPublicKeyInfo.codec);
      this.template.addOptional(Asn1Tag.valueOf(1), BitStringValue.parser);
      this.template.addOptional(Asn1Tag.valueOf(2), BitStringValue.parser);
      // Extensions are read through explicit tag [3], matching encode's explicit optional add.
      this.template.addOptional(new ASN1Explicit.ExplicitDecoder(Asn1Tag.valueOf(3), Extensions.DECODER));
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {

      final ASN1Sequence dec = this.parseTyped(tagging, stream);

      // When this is null the version falls back to v1 below.
      final ASN1Explicit versionExplicit = (ASN1Explicit) dec.get(0);

      // Any integer other than 0, 1 or 2 throws DecodingException from fromInteger.
      final Version version =
          versionExplicit == null ? Version.v1 : Version.fromInteger((ASN1Integer) versionExplicit
              .getContent());

      // Positions 1 to 9 follow template order: serial, algorithm, issuer, validity, subject, key
      // info, issuer UID, subject UID and the extensions wrapper.
      final ASN1Integer serialNumber = (ASN1Integer) dec.get(1);
      final AlgorithmIdentifier signatureAlgId = (AlgorithmIdentifier) dec.get(2);
      final Name issuer = (Name) dec.get(3);
      final Validity validity = (Validity) dec.get(4);
      final Name subject = (Name) dec.get(5);
      final SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo) dec.get(6);
      final BitStringValue issuerUID = (BitStringValue) dec.get(7);
      final BitStringValue subjectUID = (BitStringValue) dec.get(8);
      final ASN1Explicit extensionsExplicit = (ASN1Explicit) dec.get(9);
      // The explicit [3] wrapper is unwrapped; when it is absent, extensions stay null.
      final Extensions extensions = extensionsExplicit == null ? null : (Extensions) extensionsExplicit.getContent();

      final TBSCertificate cert =
          new TBSCertificate(version, serialNumber, signatureAlgId, issuer, validity, subject,
              subjectPublicKeyInfo);

      // The setters run even with null values, leaving absent optional parts null.
      cert.setIssuerUID(issuerUID);
      cert.setSubjectUID(subjectUID);
      cert.setExtensions(extensions);

      return cert;
    }

  }
}
