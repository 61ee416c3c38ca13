package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A sequence of type, optional oid, algorithm and parameters; only oid may be null.
 */
public class TypedAlgorithmInfo extends TaggedPrimitive {

  private final Version2 type;

  private final ASN1ObjectIdentifier oid;

  private final AlgorithmIdentifier algorithm;

  private final Asn1BitString parameters;

  public static final ASN1Decoder TEMPLATE = new VersionedAlgorithmTemplate();

  public TypedAlgorithmInfo(Version2 type, ASN1ObjectIdentifier oid, AlgorithmIdentifier algorithm, Asn1BitString parameters) {
    super(TypedAlgorithmInfo.class);
    // The oid is left out of this check because it is optional and is skipped on encode when null.
    PKIXUtils.verifyNotNull(type, algorithm, parameters);
    this.type = type;
    this.algorithm = algorithm;
    this.parameters = parameters;
    this.oid = oid;
  }

  public Version2 getType() {
    return type;
  }

  public ASN1ObjectIdentifier getOid() {
    return oid;
  }

  public AlgorithmIdentifier getAlgorithm() {
    return algorithm;
  }

  public Asn1BitString getParameters() {
    return parameters;
  }

  /**
   * Any ASN.1 decoding failure is rethrown as PKIXException with code 2, keeping the cause.
   */
  public static TypedAlgorithmInfo decode(byte[] source) throws PKIXException {
    try {
      return (TypedAlgorithmInfo)ASN1Decoder2.decode(TEMPLATE, source);
    } catch (ASN1Exception e) {
      throw new PKIXException(2, e);
    }
  }

  @Override
  public void encode(ASN1Tag tag, OutputStream out) throws IOException {
    Asn1Sequence sequence = new Asn1Sequence();
    sequence.add(type);
    // Field order here must match the decoder template, or encoded data will not decode back.
    sequence.addOptional(oid);
    sequence.add(algorithm);
    sequence.add(parameters);
    sequence.encode(tag, out);
  }

}
