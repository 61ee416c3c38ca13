/*
 * Holds an originator's algorithm identifier and public key bit string, both kept non-null by the
 * constructors and setters. An instance can be built from a java.security.PublicKey by decoding
 * its standard encoded form through TEMPLATE and copying the two fields. encode writes the fields
 * back as a two-element sequence.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 *          <pre>
 * OriginatorPublicKey ::= SEQUENCE
 * {
 *       algorithm AlgorithmIdentifier,
 *       publicKey BIT STRING
 * }
 * </pre>
 */
public class OriginatorPublicKey extends PrimitiveBase
{
  private AlgorithmIdentifier algorithm;
  private BitString publicKey;

  /**
   * decode casts what this decoder returns to OriginatorPublicKey.
   */
  public static final Decoder2 TEMPLATE = new ContentEncryptionInfoDecoder();

  public OriginatorPublicKey(AlgorithmIdentifier algorithm,
                             BitString publicKey)
  {
    super(OriginatorPublicKey.class);
    PKIXUtils.verifyNotNull(algorithm, publicKey);
    this.algorithm = algorithm;
    this.publicKey = publicKey;
  }

  /**
   * The key's getEncoded form is decoded into a temporary instance whose two fields are then taken
   * over; decoding failures surface as PKIXException.
   */
  public OriginatorPublicKey(PublicKey key) throws PKIXException
  {
    super(OriginatorPublicKey.class);
    PKIXUtils.verifyNotNull(key);
    OriginatorPublicKey source = decode(key.getEncoded());
    this.algorithm = source.algorithm;
    this.publicKey = source.publicKey;
  }

  public static OriginatorPublicKey decode(byte[] bytes) throws PKIXException
  {
    try
    {
      return (OriginatorPublicKey) BerUtil.decode(OriginatorPublicKey.TEMPLATE,
                                                  bytes);
    }
    catch (DecodingException e)
    {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  public BitString getPublicKey()
  {
    return this.publicKey;
  }

  public AlgorithmIdentifier getAlgorithm()
  {
    return this.algorithm;
  }

  /**
   * Rejecting null keeps the invariant that encode relies on.
   */
  public void setAlgorithm(AlgorithmIdentifier algorithm)
  {
    PKIXUtils.verifyNotNull(algorithm);
    this.algorithm = algorithm;
  }

  /**
   * Rejecting null keeps the invariant that encode relies on.
   */
  public void setPublicKey(BitString publicKey)
  {
    PKIXUtils.verifyNotNull(publicKey);
    this.publicKey = publicKey;
  }

  @Override
  public void encode(Asn1Tag tag,
                     OutputStream out) throws IOException
  {
    // Algorithm precedes the key, matching the sequence order the decoder expects.
    ASN1Sequence seq = new ASN1Sequence();
    seq.add(algorithm);
    seq.add(publicKey);
    seq.encode(tag, out);
  }
}
