package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.Asn1TaggedTemplate;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Field order mirrors the TBSCertificate sequence; getElement indexes below depend on it.
 */
final class TbsCertificateDecoder extends AbstractPrimitiveDecoder {

  public TbsCertificateDecoder() {
    Asn1TaggedTemplate versionTemplate = Asn1TaggedObject.templateOf(ASN1Tag.of(0), IntegerValue.DECODER);
    // The explicit [0] version carries a v1 default, so an absent version decodes as v1.
    Asn1TaggedObject versionValue = new Asn1TaggedObject(ASN1Tag.of(0), Version.v1.toAsn1());
    builder.add(versionTemplate, versionValue);
    builder.add(IntegerValue.DECODER);
    builder.add(AlgorithmIdentifier.TEMPLATE);
    builder.add(X500Name.DECODER);
    builder.add(Validity.TEMPLATE);
    builder.add(X500Name.DECODER);
    builder.add(SubjectPublicKeyInfo.TEMPLATE);
    // Unique identifiers use implicit tags 1 and 2 and may each be absent, giving null elements.
    builder.addOptional(ASN1Tag.of(1), Asn1BitString.DECODER);
    builder.addOptional(ASN1Tag.of(2), Asn1BitString.DECODER);
    // Extensions use explicit tag 3, so the inner value must be unwrapped from the tagged object.
    builder.addOptional(new Asn1TaggedTemplate(ASN1Tag.of(3), Extensions.TEMPLATE));
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) throws ASN1Exception {
    Asn1Sequence sequence = decodeSequence(tag, in);
    Asn1TaggedObject versionTagged = (Asn1TaggedObject) sequence.getElement(0);
    // The null check still covers the case where the default is not filled in.
    Version version = versionTagged == null ? Version.v1: Version.fromAsn1((IntegerValue) versionTagged.getValue());
    IntegerValue serialNumber = (IntegerValue) sequence.getElement(1);
    AlgorithmIdentifier signature = (AlgorithmIdentifier) sequence.getElement(2);
    X500Name issuer = (X500Name) sequence.getElement(3);
    Validity validity  = (Validity) sequence.getElement(4);
    X500Name subject = (X500Name) sequence.getElement(5);
    SubjectPublicKeyInfo keyInfo = (SubjectPublicKeyInfo) sequence.getElement(6);
    Asn1BitString issuerUniqueId = (Asn1BitString) sequence.getElement(7);
    Asn1BitString subjectUniqueId = (Asn1BitString) sequence.getElement(8);
    Asn1TaggedObject extensionsTagged = (Asn1TaggedObject) sequence.getElement(9);
    // Missing extensions leave the result's extensions null.
    Extensions extensions = extensionsTagged == null ? null : (Extensions) extensionsTagged.getValue();
    TBSCertificate result = new TBSCertificate(version, serialNumber, signature, issuer, validity, subject, keyInfo);
    result.setIssuerUniqueID(issuerUniqueId);
    result.setSubjectUniqueID(subjectUniqueId);
    result.setExtensions(extensions);
    return result;
  }

}
