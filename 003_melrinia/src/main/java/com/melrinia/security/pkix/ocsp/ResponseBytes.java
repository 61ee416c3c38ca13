/*
 * Pairs a response type OID with the encoded response held as an octet string. One constructor
 * takes both directly. The other encodes a BasicOCSPResponse and labels it with a fixed OID, which
 * isBasicResponse compares against and getBasicResponse decodes back. encode writes the type and
 * then the octet string as a SEQUENCE.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ResponseBytes extends PrimitiveBase
{
	private PolicyOid responseType;
	private OctetStringValue response;
	
	public static final Decoder2 TEMPLATE = new ResponseBytesDecoder();
	
	public ResponseBytes(PolicyOid responseType, OctetStringValue response)
	{
		super(ResponseBytes.class);
		debug(new StringBuilder().append("responseType = ").append(responseType)
				.append(", response = ").append(response).toString());
		PKIXUtils.verifyNotNull(responseType, response);
		this.responseType = responseType;
		this.response = response;
	}

	public ResponseBytes(BasicOCSPResponse baseResponse)
	{
		super(ResponseBytes.class);
		debug(new StringBuilder().append("baseResponse = ").append(baseResponse).toString());
		PKIXUtils.verifyNotNull(baseResponse);
		// isBasicResponse uses the same OID literal, so the two must change together.
		this.responseType = new PolicyOid("1.3.6.1.5.5.7.48.1.1");
		// The response is encoded once, here at construction, and only its bytes are kept.
		this.response = new OctetStringValue(baseResponse.encode());
	}
	
	public PolicyOid getResponseType()
	{
		return responseType;
	}

	public void setResponseType(PolicyOid responseType)
	{
		debug(new StringBuilder().append("responseType = ").append(responseType).toString());
		PKIXUtils.verifyNotNull(responseType);
		this.responseType = responseType;
	}

	public OctetStringValue getResponse()
	{
		return response;
	}

	public void setResponse(OctetStringValue response)	
	{
		debug(new StringBuilder().append("response = ").append(response).toString());
		PKIXUtils.verifyNotNull(response);
		this.response = response;
	}

	public boolean isBasicResponse()
	{
		// Equality goes through PolicyOid.equals, against a new instance built from the same
		// literal.
		return responseType.equals(new PolicyOid("1.3.6.1.5.5.7.48.1.1"));
	}
	
	/**
	 * Decodes the stored bytes again on each call with BasicOCSPResponse.DECODER. It does not look
	 * at responseType, so callers check isBasicResponse first.
	 */
	public BasicOCSPResponse getBasicResponse() throws DecodingException
	{
		return (BasicOCSPResponse) BerUtil.decode(BasicOCSPResponse.DECODER, response.getBytes());
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out)
			throws IOException
	{
		ASN1Sequence seq = new ASN1Sequence();
		seq.add(responseType);
		seq.add(response);
		seq.encode(tag, out);
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("ResponseBytes [responseType=")
				.append(responseType).append(", response=").append(response)
				.append("]").toString();
	}
}
