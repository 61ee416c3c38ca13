/*
 * Represents a top-level response: a ResponseStatus plus optional ResponseBytes. encode writes
 * them as a SEQUENCE and adds the bytes, tagged [0], only when the status is SUCCESSFUL. The
 * setters tie the two fields together: setting SUCCESSFUL requires the bytes to be set already, so
 * callers set the response bytes before switching the status. The static parse methods decode a
 * byte array or a file with TEMPLATE and report decoding failures as checked exceptions.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class OCSPResponse extends PrimitiveBase
{
	private ResponseStatus status;
	private ResponseBytes responseBytes;
	
	public static final Decoder2 TEMPLATE = new OCSPResponseDecoder();
	
	public OCSPResponse(ResponseStatus status)
	{
		super(OCSPResponse.class);
		debug(new StringBuilder().append("status = ").append(status).toString());
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}
			
	public ResponseStatus getStatus()
	{
		return status;
	}

	public void setStatus(ResponseStatus status)
	{
		debug(new StringBuilder().append("status = ").append(status).toString());
		PKIXUtils.verifyNotNull(status);
		// Example: after new OCSPResponse(x), calling setStatus(SUCCESSFUL) throws unless
		// setResponseBytes was first called with a non-null value.
		if (status == ResponseStatus.SUCCESSFUL && responseBytes == null)
		{
			throw new IllegalStateException("SUCCESSFUL must contain response info");
		}
			
		this.status = status;
	}

	public ResponseBytes getResponseBytes()
	{
		return responseBytes;
	}

	public void setResponseBytes(ResponseBytes responseBytes)
	{
		// Once the status is SUCCESSFUL, null bytes are refused; under any other status null is
		// accepted.
		if (status == ResponseStatus.SUCCESSFUL && responseBytes == null)
		{
			throw new IllegalStateException("SUCCESSFUL must contain response info");
		}
		this.responseBytes = responseBytes;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out)
			throws IOException
	{
		ASN1Sequence seq = new ASN1Sequence();
		seq.add(status.toEnumerated());
		// response bytes are only present for a successful response, tagged [0]
		if (status == ResponseStatus.SUCCESSFUL)
		{
			seq.add(new TaggedValue(Asn1Tag.valueOf(0L), responseBytes));
		}
		seq.encode(tag, out);
	}
	
	public static OCSPResponse parse(byte[] data) throws PKIXException
	{
		try
		{
			// A DecodingException from BerUtil is wrapped with the INCORRECT_DECODING_ASN1 code.
			// The cast assumes TEMPLATE returns an OCSPResponse.
			return (OCSPResponse) BerUtil.decode(TEMPLATE, data);
		} 
		catch (DecodingException e)
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}
	
	public static OCSPResponse parse(File file) throws IOException
	{
		byte[] data;
		try
		{
			data = PKIXUtils.readFile(file);
			// Only a PKIXException is wrapped, into an IOException that keeps it as the cause; any
			// other exception leaves this method unchanged.
			return parse(data);
		} 
		catch (PKIXException e)
		{
			throw new IOException("Error reading OCSP response", e);
		} 
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder().append("OCSPResponse [status=").append(status)
				.append(", bytes=").append(responseBytes).append("]").toString();
	}
}
