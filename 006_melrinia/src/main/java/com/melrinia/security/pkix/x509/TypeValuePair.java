/*
 * Pairs two arbitrary encodable values. The constructor checks both with verifyNotNull, and the
 * setters replace either value. encode writes the pair as a two-element SEQUENCE, first then
 * second. fromBytes reads one back through DECODER and converts a DecodingException into a
 * PKIXException with code 2.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class TypeValuePair extends PrimitiveBase
{
  private AbstractEncodable firstType;
  private AbstractEncodable secondType;
  public static final Decoder2 DECODER = 
  new TypeValuePairDecoder();

  public TypeValuePair(AbstractEncodable firstType, AbstractEncodable secondType) {
    super(TypeValuePair.class);
    // Both values are checked before either field is stored.
    PKIXUtils.verifyNotNull(new Object[] { firstType, secondType });
    this.firstType = firstType;
    this.secondType = secondType;
  }

  public AbstractEncodable getFirstType() {
    return this.firstType;
  }

  public void setFirstType(AbstractEncodable firstType) {
    this.firstType = firstType;
  }

  public AbstractEncodable getSecondType() {
    return this.secondType;
  }

  public void setSecondType(AbstractEncodable secondType) {
    this.secondType = secondType;
  }

  public static TypeValuePair fromBytes(byte[] content) throws PKIXException {
    try {
      // The cast throws ClassCastException if DECODER yields some other type.
      return (TypeValuePair)BerUtil.decode(DECODER, content);
    } catch (DecodingException e) {
      throw new PKIXException(2, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream stream)
    throws IOException
  {
    ASN1Sequence sequence = new ASN1Sequence();
    // The first value is always encoded before the second, so swapping the two add calls changes
    // the bytes produced.
    sequence.add(this.firstType);
    sequence.add(this.secondType);
    sequence.encode(tag, stream);
  }
}
