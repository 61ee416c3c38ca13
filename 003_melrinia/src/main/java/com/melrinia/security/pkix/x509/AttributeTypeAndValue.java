/*
 * Pairs an object-identifier type with an ASN.1 value and writes the pair as a two-element
 * SEQUENCE under whatever tag the caller passes. The constructor turns any encodable into an
 * Asn1Value by encoding it and decoding it again, so getValue and encode always work with one
 * value type. TEMPLATE is the shared decoder for this structure.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

public class AttributeTypeAndValue extends PrimitiveBase {

  public static final Decoder2 TEMPLATE = new AttributeParser();

  private PolicyOid type;
  private Asn1Value value;

  public AttributeTypeAndValue(PolicyOid type, TaggedEncodable value){
    super(AttributeTypeAndValue.class);
    this.type = type;

    // A value that is already an Asn1Value is kept as given. Any other encodable is encoded to BER
    // and decoded back. If that decoding fails, the stack trace is printed and the value field
    // stays null.
    if (value instanceof Asn1Value)
      this.value = (Asn1Value)value;
    else{
      byte[] asn1Value = BerUtil.getEncoded(value);
      try {
        this.value = Asn1Value.decode(asn1Value);
      } catch (DecodingException e) {
        e.printStackTrace();
      }
    }

  }

  public void setType(PolicyOid type) {
    this.type = type;
  }

  public void setValue(Asn1Value value) {
    this.value = value;
  }

  public PolicyOid getType() {
    return type;
  }

  public Asn1Value getValue() {
    return value;
  }

  @Override
  public void encode(final Asn1Tag tag, final OutputStream out) throws IOException {
    ASN1Sequence result = new ASN1Sequence();
    result.add(type);
    result.add(value);
    result.encode(tag, out);
  }

  @Override
  public String toString() {
    return "AttrValueAssertion [type=" + type + ", value=" + value + "]";
  }
}
