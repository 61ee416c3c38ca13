package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Codec;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Element;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PKIXPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Two untyped elements. The constructor rejects nulls, but the setters do not check, so encoding
 * may receive a null set later.
 */
public class TypeValuePair extends PKIXPrimitive
{
  private ASN1Element firstType;
  private ASN1Element secondType;
  public static final ASN1Decoder DECODER = 
  new TypeValuePairDecoder();

  public TypeValuePair(ASN1Element firstType, ASN1Element secondType) {
    super(TypeValuePair.class);
    PKIXUtils.verifyNotNull(new Object[] { firstType, secondType });
    this.firstType = firstType;
    this.secondType = secondType;
  }

  public ASN1Element getFirstType() {
    return this.firstType;
  }

  public void setFirstType(ASN1Element firstType) {
    this.firstType = firstType;
  }

  public ASN1Element getSecondType() {
    return this.secondType;
  }

  public void setSecondType(ASN1Element secondType) {
    this.secondType = secondType;
  }

  /**
   * Decoding errors become PKIXException with code 2.
   */
  public static TypeValuePair fromBytes(byte[] content) throws PKIXException {
    try {
      return (TypeValuePair)ASN1Codec.decode(DECODER, content);
    } catch (ASN1Exception e) {
      throw new PKIXException(2, e);
    }
  }

  @Override
  public void encode(ASN1Tag tag, OutputStream stream)
    throws IOException
  {
    // Written first element then second, the order the decoder reads.
    ASN1Sequence sequence = new ASN1Sequence();
    sequence.add(this.firstType);
    sequence.add(this.secondType);
    sequence.encode(tag, stream);
  }
}
