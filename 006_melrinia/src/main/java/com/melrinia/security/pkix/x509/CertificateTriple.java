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

/**
 * Every element may be null; null elements are left out of the encoding.
 */
public class CertificateTriple extends PrimitiveBase
{
  private final GeneralNames firstElement;
  private final IssuerSerial secondElement;
  private final TypedAlgorithmInfo thirdElement;
  public static final Decoder2 DECODER = 
  new DistributionPointTemplate();

  public CertificateTriple(GeneralNames firstElement, IssuerSerial secondElement, TypedAlgorithmInfo thirdElement) {
    super(CertificateTriple.class);

    this.firstElement = firstElement;
    this.secondElement = secondElement;
    this.thirdElement = thirdElement;
  }

  public GeneralNames getFirstElement() {
    return this.firstElement;
  }

  public IssuerSerial getSecondElement() {
    return this.secondElement;
  }

  public TypedAlgorithmInfo getThirdElement() {
    return this.thirdElement;
  }

  public static CertificateTriple fromBytes(byte[] content) throws PKIXException {
    try {
      return (CertificateTriple)BerUtil.decode(DECODER, content);
    } catch (DecodingException e) {
      throw new PKIXException(2, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream stream)
    throws IOException
  {
    ASN1Sequence sequence = new ASN1Sequence();

    // The first element is untagged; the other two carry context tags 0 and 1 so a decoder can
    // tell which optional fields are present.
    sequence.addOptional(this.firstElement);
    sequence.addTaggedIfPresent(Asn1Tag.valueOf(0L), this.secondElement);
    sequence.addTaggedIfPresent(Asn1Tag.valueOf(1L), this.thirdElement);

    // Encoded as a SEQUENCE under the caller's tag.
    sequence.encode(tag, stream);
  }
}
