/*
 * Holds a signed structure as to-be-signed info, signature algorithm and signature bits. The
 * constructor checks all three with verifyNotNull, and each setter runs the same check before
 * replacing its part. encode writes the parts as a SEQUENCE in that fixed order. fromBytes decodes
 * through DECODER and wraps a DecodingException as a PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.BitString;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignedCertificate extends PrimitiveBase
{
  /**
   * The fields are not final, so the setters can swap individual parts after construction. The
   * next encode then uses the new values.
   */
  private AttributeCertificateInfo tbsCertificate;
  private AlgorithmIdentifier signatureAlgorithm;
  private BitString signatureValue;
  public static final Decoder2 DECODER = 
  new ObjectDigestInfoTemplate();

  public SignedCertificate(AttributeCertificateInfo tbsCertificate, AlgorithmIdentifier signatureAlgorithm, BitString signatureValue)
  {
    super(SignedCertificate.class);

    // All three parts are checked before any field is assigned.
    PKIXUtils.verifyNotNull(new Object[] { tbsCertificate, signatureAlgorithm, signatureValue });

    this.tbsCertificate = tbsCertificate;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signatureValue = signatureValue;
  }

  public AttributeCertificateInfo getTbsCertificate() {
    return this.tbsCertificate;
  }

  public void setTbsCertificate(AttributeCertificateInfo tbsCertificate) {
    PKIXUtils.verifyNotNull(tbsCertificate);
    this.tbsCertificate = tbsCertificate;
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return this.signatureAlgorithm;
  }

  public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm)
  {
    PKIXUtils.verifyNotNull(signatureAlgorithm);
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public BitString getSignatureValue() {
    return this.signatureValue;
  }

  public void setSignatureValue(BitString signatureValue) {
    PKIXUtils.verifyNotNull(signatureValue);
    this.signatureValue = signatureValue;
  }

  public static SignedCertificate fromBytes(byte[] content) throws PKIXException {
    try {
      // The cast throws ClassCastException if DECODER produces another type.
      return (SignedCertificate)BerUtil.decode(DECODER, content);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream stream)
    throws IOException
  {
    // The SEQUENCE order is to-be-signed info, then algorithm, then signature value; a reader that
    // expects that layout depends on this order.
    ASN1Sequence sequence = new ASN1Sequence();
    sequence.add(this.tbsCertificate);
    sequence.add(this.signatureAlgorithm);
    sequence.add(this.signatureValue);

    sequence.encode(tag, stream);
  }
}
