/*
 * Pairs a response-type OID with an octet string that holds an encoded response, and encodes the
 * two as a sequence. An instance can be built from raw parts or from a BasicOcspResponse, which is
 * encoded into the octets and labelled with the basic-response type. toBasicResponse goes the
 * other way by decoding the octets with BasicOcspResponse.PARSER, and isBasicResponse lets a
 * caller check the type before that decode.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ResponseBytes extends TaggedPrimitive
{
	public static final Decoder2 PARSER = new ResponseBytesDecoder();
	
	private PolicyOid responseType;
	private OctetStringValue response;

	public ResponseBytes(PolicyOid respType, OctetStringValue resp)
	{
		super(ResponseBytes.class);
		debug("responseType = " + respType + ", response = " + resp);
		PKIXUtils.verifyNotNull(respType, resp);
		this.responseType = respType;
		this.response = resp;
	}
	
	public ResponseBytes(BasicOcspResponse baseResponse)
	{
		super(ResponseBytes.class);
		debug("baseResponse = " + baseResponse);
		PKIXUtils.verifyNotNull(baseResponse);
		// id-pkix-ocsp-basic
		responseType = new PolicyOid("1.3.6.1.5.5.7.48.1.1");
		// The basic response is encoded once, here, so later changes to that object do not alter
		// these octets.
		response = new OctetStringValue(baseResponse.encode());
	}
	
	public PolicyOid getResponseType()
	{
		return responseType;
	}
	
	public void setResponseType(PolicyOid responseType)
	{
		debug("responseType = " + responseType);
		PKIXUtils.verifyNotNull(responseType);
		this.responseType = responseType;
	}
	
	public OctetStringValue getResponse()
	{
		return response;
	}
	
	public void setResponse(OctetStringValue response)
	{
		debug("response = " + response);
		PKIXUtils.verifyNotNull(response);
		this.response = response;
	}
	
	/**
	 * Compares against the same OID that the BasicOcspResponse constructor assigns.
	 */
	public boolean isBasicResponse()
	{
		return responseType.equals(new PolicyOid("1.3.6.1.5.5.7.48.1.1"));
	}
	
	/**
	 * Decodes the octets whatever responseType says, so checking isBasicResponse first keeps
	 * another response type from being read as a basic response; malformed octets surface as
	 * DecodingException.
	 */
	public BasicOcspResponse toBasicResponse() throws DecodingException
	{
		return (BasicOcspResponse) BerUtil.decodeBytes(BasicOcspResponse.PARSER, response.getOctets());
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException
	{
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(responseType);
		encoder.add(response);
		encoder.encode(tag, out);
	}

	@Override
	public String toString()
	{
		return "ResponseBytes [responseType=" + responseType + ", response=" + response + "]";
	}	
}
