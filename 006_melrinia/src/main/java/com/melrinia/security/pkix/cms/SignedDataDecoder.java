package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a SignedData SEQUENCE with six slots; the two tagged slots [0] and [1] are optional.
 */
final class SignedDataDecoder
   extends AbstractPrimitiveDecoder {

  public SignedDataDecoder() {
    builder.add(IntegerValue.TEMPLATE);
    builder.add(AlgorithmIdentifiers.TEMPLATE);
    builder.add(ContentInfo.TEMPLATE);
    // Optional entries keep their index, so the signer infos stay at index 5 even when
    // certificates or CRLs are absent.
    builder.addOptional(ASN1Tag.of(0), ExtCertAndCerts.TEMPLATE);
    builder.addOptional(ASN1Tag.of(1), CertificateLists.decoder);
    builder.add(SignerInfos.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    ASN1Encoder seq = decodeSequence(tag, in);
    IntegerValue version = (IntegerValue) seq.getElement(0);
    AlgorithmIdentifiers digestAlgorithms =
      (AlgorithmIdentifiers) seq.getElement(1);
    ContentInfo contentInfo =
      (ContentInfo) seq.getElement(2);
    ExtCertAndCerts certificates =
      (ExtCertAndCerts) seq.getElement(3);
    CertificateLists crls =
      (CertificateLists) seq.getElement(4);
    SignerInfos signerInfos =
      (SignerInfos) seq.getElement(5);
    SignedData signedData = new SignedData(version,
                                           digestAlgorithms,
                                           contentInfo,
                                           signerInfos);
    // Certificates and CRLs are set after construction because the constructor takes only the
    // required fields; null is passed on as is.
    signedData.setCertificates(certificates);
    signedData.setCrls(crls);
    return signedData;
  }
}
