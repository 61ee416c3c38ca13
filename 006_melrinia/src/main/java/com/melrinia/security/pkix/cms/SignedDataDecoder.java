/*
 * Reads a six-slot sequence and assembles a SignedData from it. The slots hold a version, an
 * AlgorithmIdentifiers set, a ContentInfo, optional ExtCertAndCerts under tag 0, optional
 * CertificateLists under tag 1 and SignerInfos. The four required parts go to the constructor, and
 * the two optional parts are attached afterwards through setters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SignedDataDecoder
   extends AbstractPrimitiveDecoder {

  public SignedDataDecoder() {
    builder.add(AsnInteger.DECODER);
    builder.add(AlgorithmIdentifiers.TEMPLATE);
    builder.add(ContentInfo.TEMPLATE);
    builder.addOptional(Asn1Tag.valueOf(0), ExtCertAndCerts.TEMPLATE);
    builder.addOptional(Asn1Tag.valueOf(1), CertificateLists.decoder);
    builder.add(SignerInfos.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence seq = decodeSequence(tag, in);
    // Slots are read by the order the constructor registered them, so slots 3 and 4 are the tag 0
    // and tag 1 optional parts. Reordering the builder calls shifts every index below.
    AsnInteger version = (AsnInteger) seq.get(0);
    AlgorithmIdentifiers digestAlgorithms =
      (AlgorithmIdentifiers) seq.get(1);
    ContentInfo contentInfo =
      (ContentInfo) seq.get(2);
    ExtCertAndCerts certificates =
      (ExtCertAndCerts) seq.get(3);
    CertificateLists crls =
      (CertificateLists) seq.get(4);
    SignerInfos signerInfos =
      (SignerInfos) seq.get(5);
    SignedData signedData = new SignedData(version,
                                           digestAlgorithms,
                                           contentInfo,
                                           signerInfos);
    // When an optional part is absent and get returns null for it, the setter receives null.
    signedData.setCertificates(certificates);
    signedData.setCrls(crls);
    return signedData;
  }
}
