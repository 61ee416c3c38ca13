/*
 * Decodes a SEQUENCE into a TBSCertificate. It holds version, serial number, signature algorithm,
 * issuer, validity, subject and public key info, then three optional trailing fields. The
 * constructor registers the ten elements in order, and decode reads them back by index 0 to 9, so
 * the two lists must change together. Required fields go to the TBSCertificate constructor, and
 * the optional ones are set afterwards and may be null.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class TbsCertificateDecoder extends AbstractPrimitiveDecoder {

  public TbsCertificateDecoder() {
    ExplicitTaggedParser versionTemplate = TaggedObject2.createTemplate(Asn1Tag.valueOf(0), AsnInteger.DECODER);
    // The version is wrapped under tag 0 and registered with a default of v1 wrapped the same way,
    // so a missing field yields the same tagged shape as a present one.
    TaggedObject2 versionValue = new TaggedObject2(Asn1Tag.valueOf(0), Version.v1.toAsn1());
    builder.add(versionTemplate, versionValue);
    builder.add(AsnInteger.DECODER);
    builder.add(AlgorithmIdentifier.TEMPLATE);
    builder.add(X500Name.DECODER);
    builder.add(Validity.DECODER);
    builder.add(X500Name.DECODER);
    builder.add(SubjectPublicKeyInfo.TEMPLATE);
    // Indexes 7 and 8 are bit strings under tags 1 and 2. Index 9 is the extensions wrapped under
    // tag 3, which decode unwraps with getValue.
    builder.addOptional(Asn1Tag.valueOf(1), BitString.DECODER);
    builder.addOptional(Asn1Tag.valueOf(2), BitString.DECODER);
    builder.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(3), Extensions.TEMPLATE));
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException {
    ASN1Sequence sequence = decodeSequence(tag, in);
    TaggedObject2 versionTagged = (TaggedObject2) sequence.get(0);
    // A null here falls back to v1; otherwise the tagged INTEGER is mapped through
    // Version.fromAsn1.
    Version version = versionTagged == null ? Version.v1: Version.fromAsn1((AsnInteger) versionTagged.getValue());
    AsnInteger serialNumber = (AsnInteger) sequence.get(1);
    AlgorithmIdentifier signature = (AlgorithmIdentifier) sequence.get(2);
    X500Name issuer = (X500Name) sequence.get(3);
    Validity validity  = (Validity) sequence.get(4);
    X500Name subject = (X500Name) sequence.get(5);
    SubjectPublicKeyInfo keyInfo = (SubjectPublicKeyInfo) sequence.get(6);
    BitString issuerUniqueId = (BitString) sequence.get(7);
    BitString subjectUniqueId = (BitString) sequence.get(8);
    TaggedObject2 extensionsTagged = (TaggedObject2) sequence.get(9);
    Extensions extensions = extensionsTagged == null ? null : (Extensions) extensionsTagged.getValue();
    TBSCertificate result = new TBSCertificate(version, serialNumber, signature, issuer, validity, subject, keyInfo);
    result.setIssuerUniqueID(issuerUniqueId);
    result.setSubjectUniqueID(subjectUniqueId);
    result.setExtensions(extensions);
    return result;
  }

}
