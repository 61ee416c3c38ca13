/*
 * Holds a type value, an optional object identifier, an algorithm identifier and a bit string, and
 * encodes them as a SEQUENCE in that order, omitting the identifier when it is null. The static
 * decode parses bytes through TEMPLATE and turns a DecodingException into a PKIXException. All
 * field references are final and are set only in the constructor.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class TypedAlgorithmInfo extends PrimitiveBase {

  private final Version2 type;

  private final PolicyOid oid;

  private final AlgorithmIdentifier algorithm;

  private final BitString parameters;

  public static final Decoder2 TEMPLATE = new VersionedAlgorithmTemplate();

  public TypedAlgorithmInfo(Version2 type, PolicyOid oid, AlgorithmIdentifier algorithm, BitString parameters) {
    super(TypedAlgorithmInfo.class);
    // oid is not checked, which matches its optional place in encode; the other three must be
    // non-null.
    PKIXUtils.verifyNotNull(type, algorithm, parameters);
    this.type = type;
    this.algorithm = algorithm;
    this.parameters = parameters;
    this.oid = oid;
  }

  public Version2 getType() {
    return type;
  }

  public PolicyOid getOid() {
    return oid;
  }

  public AlgorithmIdentifier getAlgorithm() {
    return algorithm;
  }

  public BitString getParameters() {
    return parameters;
  }

  public static TypedAlgorithmInfo decode(byte[] source) throws PKIXException {
    try {
      // The cast assumes TEMPLATE produces a TypedAlgorithmInfo. A decoding failure keeps its
      // cause inside the PKIXException.
      return (TypedAlgorithmInfo)BerUtil.decode(TEMPLATE, source);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream out) throws IOException {
    ASN1Sequence sequence = new ASN1Sequence();
    sequence.add(type);
    // A null oid is left out, so the encoded sequence then has three elements instead of four.
    sequence.addOptional(oid);
    sequence.add(algorithm);
    sequence.add(parameters);
    sequence.encode(tag, out);
  }

}
