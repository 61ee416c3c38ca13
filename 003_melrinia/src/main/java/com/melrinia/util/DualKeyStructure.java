/*
 * Holds a policy identifier and an octet-string value as one ASN.1 sequence, written in that order
 * under the caller's tag by encode and read back through the shared PARSER. A decoding failure in
 * decode is rethrown as a PKIXException marked as incorrect ASN.1 decoding.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class DualKeyStructure extends PrimitiveBase {
  private final PolicyOid first;

  private final OctetStringValue second;

  @Override
  public void encode(Asn1Tag tag, OutputStream out) throws IOException {
    // The sequence receives first and then second, so the encoded form always puts the identifier
    // before the octet string.
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(this.first);
    seq.addElement(this.second);
    seq.encode(tag, out);
  }

  public DualKeyStructure(PolicyOid first, OctetStringValue second) {
    super(DualKeyStructure.class);
    this.first = first;
    this.second = second;
  }

  public PolicyOid getFirst() {
    return this.first;
  }

  public OctetStringValue getSecond() {
    return this.second;
  }

  public static final Decoder2 PARSER = new StructureParserImpl();

  public static DualKeyStructure decode(byte[] value) throws PKIXException {
    try {
      return (DualKeyStructure)BerUtil.decode(PARSER, value);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    } 
  }
}
