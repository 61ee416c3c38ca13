/*
 * Models a CMS CertificateIdentifier, which names a certificate by a digest of its encoding
 * together with its issuer and serial number. It is built either from the three parts directly or
 * by hashing a certificate with a DigestAdapter. The null-checked setters change it, and encode
 * writes it as a SEQUENCE in field order. decode reads one back through TEMPLATE.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.security.pkix.x509.IssuerSerial;

import java.io.IOException;
import java.io.OutputStream;

public class CertificateIdentifier extends PrimitiveBase
{
  // CertificateIdentifier ::= SEQUENCE {
  // digestAlgorithm DigestAlgorithmIdentifier,
  // certHash Digest,
  // issuerSerial IssuerSerial }

  public static final Decoder2 TEMPLATE = new KeyAgreementParametersParser();

  private AlgorithmIdentifier digestAlgorithm;
  private OctetStringValue digest;
  private IssuerSerial issuerSerial;

  public CertificateIdentifier(AlgorithmIdentifier digestAlgorithm, OctetStringValue digest, IssuerSerial issuerSerial)
  {
    super(CertificateIdentifier.class);
    // All three parts are required because encode adds each one to the sequence without a check.
    PKIXUtils.verifyNotNull(new Object[] { digestAlgorithm, digest, issuerSerial });

    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
    this.issuerSerial = issuerSerial;
  }

  public CertificateIdentifier(DigestAdapter digestAdapter, Certificate cert)
  {
    super(CertificateIdentifier.class);
    PKIXUtils.verifyNotNull(new Object[] { digestAdapter, cert });

    // The hash covers the whole encoding returned by encode, so any change to the certificate, its
    // signature included, gives a different certHash.
    byte[] encoded = cert.encode();

    byte[] certHash = digestAdapter.digest(encoded);

    // IssuerSerial takes GeneralNames, so the certificate's issuer name is wrapped as a single
    // directory-name entry.
    GeneralNames gns = new GeneralNames(
      new GeneralName(GeneralNameType.DIRECTORY_NAME, 
      cert.getInfo().getIssuer()));

    // Only the issuer and the serial number come from the certificate; the third IssuerSerial
    // argument is left null.
    IssuerSerial issuerSerial = 
      new IssuerSerial(gns, cert
      .getInfo().getSerialNumber(), null);

    // The algorithm recorded is the adapter's own, which keeps the identifier consistent with the
    // hash computed above.
    this.digestAlgorithm = digestAdapter.getDigestAlgorithm();
    this.digest = new OctetStringValue(certHash);
    this.issuerSerial = issuerSerial;
  }

  public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
  {
    PKIXUtils.verifyNotNull(new Object[] { digestAlgorithm });
    this.digestAlgorithm = digestAlgorithm;
  }

  public void setDigest(OctetStringValue digest)
  {
    PKIXUtils.verifyNotNull(new Object[] { digest });
    this.digest = digest;
  }

  public void setIssuerSerial(IssuerSerial issuerSerial)
  {
    PKIXUtils.verifyNotNull(new Object[] { issuerSerial });
    this.issuerSerial = issuerSerial;
  }

  public AlgorithmIdentifier getDigestAlgorithm()
  {
    return this.digestAlgorithm;
  }

  public OctetStringValue getDigest()
  {
    return this.digest;
  }

  public IssuerSerial getIssuerSerial()
  {
    return this.issuerSerial;
  }

  public static CertificateIdentifier decode(byte[] encoded)
    throws PKIXException
  {
    try
    {
      // Malformed input is rethrown as a PKIXException with the ASN.1 decoding code; the result is
      // cast, so TEMPLATE's decoder must produce this type.
      return (CertificateIdentifier)BerUtil
        .decode(TEMPLATE, encoded);
    }
    catch (DecodingException ex)
    {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream output) throws IOException
  {
    // Fields go in the order of the ASN.1 definition above; a reader expecting that definition
    // cannot parse a sequence in any other order.
    ASN1Sequence encoder = new ASN1Sequence();

    encoder.add(this.digestAlgorithm);
    encoder.add(this.digest);
    encoder.add(this.issuerSerial);

    encoder.encode(tag, output);
  }
}
