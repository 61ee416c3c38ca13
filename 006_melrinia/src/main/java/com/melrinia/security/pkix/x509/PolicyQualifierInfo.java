/*
 * Holds a policy qualifier as an OID plus an arbitrary ASN.1 value. The constructor logs both
 * values, then checks them with verifyNotNull. encode writes the SEQUENCE with the OID first and
 * the value second. fromBytes decodes through DECODER and wraps a DecodingException as
 * PKIXException code 2.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Codec;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PKIXPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PolicyQualifierInfo extends PKIXPrimitive
{
  private final PolicyOid policyQualifierId;
  private final ASN1Any qualifier;
  public static final Decoder2 DECODER = 
  new PolicyQualifierInfoDecoder();

  public PolicyQualifierInfo(PolicyOid policyQualifierId, ASN1Any qualifier)
  {
    super(PolicyQualifierInfo.class);

    // The log line is written before the null check, so a null argument still shows up in the log
    // as "null".
    debug(new StringBuilder().append("policyQualifierId=").append(policyQualifierId).append(", qualifier=").append(qualifier).toString());
    PKIXUtils.verifyNotNull(new Object[] { policyQualifierId, qualifier });

    this.policyQualifierId = policyQualifierId;
    this.qualifier = qualifier;
  }

  public PolicyOid getPolicyQualifierId() {
    return this.policyQualifierId;
  }

  public ASN1Any getQualifier() {
    return this.qualifier;
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream stream)
    throws IOException
  {
    ASN1Sequence sequence = new ASN1Sequence();
    // The order of the add calls fixes the element order in the encoded SEQUENCE: identifier, then
    // qualifier.
    sequence.add(this.policyQualifierId);
    sequence.add(this.qualifier);
    sequence.encode(tag, stream);
  }

  public static PolicyQualifierInfo fromBytes(byte[] content) throws PKIXException {
    try {
      return (PolicyQualifierInfo)ASN1Codec.decode(DECODER, content);
    } catch (DecodingException e) {
      // The numeric code 2 is passed directly, with the DecodingException kept as the cause.
      throw new PKIXException(2, e);
    }
  }

  @Override
  public String toString()
  {
    return new StringBuilder().append("PolicyQualifierInfo [policyQualifierId=").append(this.policyQualifierId).append(", qualifier=").append(this.qualifier).append("]").toString();
  }
}
