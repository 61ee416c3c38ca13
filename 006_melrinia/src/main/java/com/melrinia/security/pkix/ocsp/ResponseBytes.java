package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ResponseBytes extends TaggedPrimitive
{
	public static final ASN1Decoder PARSER = new ResponseBytesDecoder();
	
	private ASN1ObjectIdentifier responseType;
	private Asn1OctetString response;

	public ResponseBytes(ASN1ObjectIdentifier respType, Asn1OctetString resp)
	{
		super(ResponseBytes.class);
		debug("responseType = " + respType + ", response = " + resp);
		PKIXUtils.verifyNotNull(respType, resp);
		this.responseType = respType;
		this.response = resp;
	}
	
	/**
	 * Wraps an already encoded basic response under the basic response type identifier.
	 */
	public ResponseBytes(BasicOcspResponse baseResponse)
	{
		super(ResponseBytes.class);
		debug("baseResponse = " + baseResponse);
		PKIXUtils.verifyNotNull(baseResponse);
		// id-pkix-ocsp-basic
		responseType = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.1");
		response = new Asn1OctetString(baseResponse.encode());
	}
	
	public ASN1ObjectIdentifier getResponseType()
	{
		return responseType;
	}
	
	public void setResponseType(ASN1ObjectIdentifier responseType)
	{
		debug("responseType = " + responseType);
		PKIXUtils.verifyNotNull(responseType);
		this.responseType = responseType;
	}
	
	public Asn1OctetString getResponse()
	{
		return response;
	}
	
	public void setResponse(Asn1OctetString response)
	{
		debug("response = " + response);
		PKIXUtils.verifyNotNull(response);
		this.response = response;
	}
	
	/**
	 * Only the basic response type can be decoded by toBasicResponse.
	 */
	public boolean isBasicResponse()
	{
		return responseType.equals(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.1"));
	}
	
	/**
	 * Parses the octets as a basic response whatever responseType says; check isBasicResponse
	 * first.
	 */
	public BasicOcspResponse toBasicResponse() throws ASN1Exception
	{
		return (BasicOcspResponse) ASN1Decoder2.decodeBytes(BasicOcspResponse.PARSER, response.getOctets());
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException
	{
		ASN1Encoder encoder = new ASN1Encoder();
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
