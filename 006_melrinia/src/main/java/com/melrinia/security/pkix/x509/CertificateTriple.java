/*
 * Models a three-part value: issuer names, an issuer-and-serial id and a digest-info object.
 * encode writes them as a SEQUENCE, and fromBytes reads bytes back through DECODER. A
 * DecodingException from fromBytes is turned into a PKIXException that carries the cause.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class CertificateTriple extends PrimitiveBase
{
  private final GeneralNames issuerName;
  private final IssuerSerial baseCertificateId;
  private final TypedAlgorithmInfo objectDigestInfo;
  public static final Decoder2 DECODER = 
  new DistributionPointTemplate();

  /**
   * No argument is checked for null here, so encode depends on how addOptional and
   * addTaggedIfPresent treat a missing part.
   */
  public CertificateTriple(GeneralNames issuerName, IssuerSerial baseCertificateId, TypedAlgorithmInfo objectDigestInfo) {
    super(CertificateTriple.class);

    this.issuerName = issuerName;
    this.baseCertificateId = baseCertificateId;
    this.objectDigestInfo = objectDigestInfo;
  }

  public GeneralNames getFirstElement() {
    return this.issuerName;
  }

  public IssuerSerial getSecondElement() {
    return this.baseCertificateId;
  }

  public TypedAlgorithmInfo getThirdElement() {
    return this.objectDigestInfo;
  }

  public static CertificateTriple fromBytes(byte[] content) throws PKIXException {
    try {
      // The cast throws ClassCastException if DECODER yields any other type.
      return (CertificateTriple)BerUtil.decode(DECODER, content);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream stream)
    throws IOException
  {
    ASN1Sequence sequence = new ASN1Sequence();

    // The first part goes in untagged through addOptional.
    sequence.addOptional(this.issuerName);
    // Context tags [0] and [1] let a reader tell the two trailing parts apart when only one of
    // them is encoded.
    sequence.addTaggedIfPresent(Asn1Tag.valueOf(0L), this.baseCertificateId);
    sequence.addTaggedIfPresent(Asn1Tag.valueOf(1L), this.objectDigestInfo);

    sequence.encode(tag, stream);
  }
}
