/*
 * Decodes a TBSCertificate SEQUENCE: an optional explicit [0] version, serial number, signature
 * algorithm, issuer, validity, subject, public key info, optional [1] and [2] unique IDs and
 * optional explicit [3] extensions. The constructor fixes the element order, and decode reads each
 * element by its index, builds a TBSCertificate and then sets the optional parts.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;

import java.io.InputStream;

final class TbsCertListTemplate extends BaseDecoder {
  public TbsCertListTemplate() {
    ExplicitTaggedParser version = TaggedValue
                                                     .template(Asn1Tag.valueOf(0L), AsnInteger.DECODER);
    TaggedValue defaultVersion = new TaggedValue(Asn1Tag.valueOf(0L), Version.v1.toAsn1Integer());
    // The version is registered together with a default of [0] INTEGER 0, the encoding of v1, for
    // input that omits the [0] field.
    schema.add(version, defaultVersion);
    schema.add(AsnInteger.DECODER);
    schema.add(AlgorithmIdentifier.TEMPLATE);
    schema.add(Name.DECODER);
    schema.add(Validity.DECODER);
    schema.add(Name.DECODER);
    schema.add(SubjectPublicKeyInfo.TEMPLATE);
    schema.addOptional(Asn1Tag.valueOf(1L), BitString.DECODER);
    schema.addOptional(Asn1Tag.valueOf(2L), BitString.DECODER);
    schema.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(3L), Extensions.TEMPLATE));
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream source) throws DecodingException {
    ASN1Sequence elements = parseElements(tag, source);

    TaggedValue tmpVersion = (TaggedValue) elements.get(0);
    // A null here also falls back to v1. Otherwise the inner integer is mapped, so [0] INTEGER 2
    // gives v3, and any value other than 0, 1 or 2 throws a DecodingException.
    Version version = (tmpVersion == null) ? Version.v1 : Version.fromAsn1Integer((AsnInteger) tmpVersion.getValue());

    AsnInteger serialNumber = (AsnInteger)elements.get(1);
    AlgorithmIdentifier signature = (AlgorithmIdentifier)elements.get(2);
    Name issuer = (Name)elements.get(3);
    Validity validity = (Validity)elements.get(4);
    Name subject = (Name)elements.get(5);
    SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo)elements.get(6);
    BitString issuerUniqueID = (BitString)elements.get(7);
    BitString subjectUniqueID = (BitString)elements.get(8);
    TaggedValue tmpExtensions = (TaggedValue)elements.get(9);
    // The extensions come wrapped in the explicit [3] tag and are unwrapped here, or left null
    // when they are absent.
    Extensions extensions = (tmpExtensions == null) ? null : (Extensions) tmpExtensions.getValue();

    TBSCertificate tbs =
        new TBSCertificate(version, serialNumber, signature, issuer, validity, subject, subjectPublicKeyInfo);
    tbs.setIssuerUID(issuerUniqueID);
    tbs.setSubjectUID(subjectUniqueID);
    tbs.setExtensions(extensions);
    
    return tbs;
  }
}
