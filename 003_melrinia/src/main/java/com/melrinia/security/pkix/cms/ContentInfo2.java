/*
 * Holds an object identifier naming a content type plus an optional octet-string payload, and
 * converts between that pair and its encoded SEQUENCE form. Callers build an instance with the
 * identifier, may attach content either as raw octets or as any encodable value, and then call
 * encode. getInstance runs the reverse path, through BerUtil and the shared PARSER.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * ContentInfo2 ::= SEQUENCE {
 *    contentType ContentType,
 *    content [0] EXPLICIT OCTET STRING OPTIONAL
 * }
 * 
 * ContentType ::= OBJECT IDENTIFIER
 */

public class ContentInfo2 extends PrimitiveBase
{
	private PolicyOid contentType;
	/**
	 * Null means no content; hasContent tests exactly this field.
	 */
	private OctetStringValue content;
	
	public static final Decoder2 PARSER = new OriginatorIdentifierDecoder();
	
	public ContentInfo2(PolicyOid contentType)
	{
		super(ContentInfo2.class);
		debug(new LogField(LogKey.OID, contentType.toString()).toString());
		PKIXUtils.verifyNotNull(contentType);	
		this.contentType = contentType;	
	}
	
	public PolicyOid getContentType() {
		return contentType;
	}

	public void setContentType(PolicyOid contentType) {
	    debug(new LogField(LogKey.OID, contentType.toString()).toString());
		PKIXUtils.verifyNotNull(contentType);	
		this.contentType = contentType;
	}

	public OctetStringValue getContent() {
		return content;
	}

	public void setContent(OctetStringValue content) {
	    debug(new LogField(LogKey.CONTENT, content).toString());
		this.content = content;
	}

	/**
	 * Encodes the value at this point and keeps only the resulting bytes, so getContent returns an
	 * OctetStringValue rather than the original object.
	 */
	public void setContent(TaggedEncodable content) {
	    debug(new LogField(LogKey.CONTENT, content).toString());
		this.content = new OctetStringValue(content.encode());
	}

	public boolean hasContent()
	{
		if (null != content)
			return true;		
		return false;
	}

	/**
	 * Decodes through PARSER and casts the result; a DecodingException is rewrapped as a
	 * PKIXException with code INCORRECT_DECODING_ASN1.
	 */
	public static ContentInfo2 getInstance(byte[] octets) throws PKIXException
	{
		try 
		{
			return (ContentInfo2)BerUtil.decode(PARSER, octets);
		}
		catch (DecodingException de) 
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, de);
		}		
	}

	@Override
	public void encode(Asn1Tag fixed, OutputStream oStream) throws IOException 
	{
    	ASN1Sequence sq = new ASN1Sequence();
        // Elements are added in schema order: the identifier first, then content under explicit
        // context tag 0. The fixed tag passed in applies to the outer sequence.
        sq.add(contentType);
        sq.addOptionalExplicit(Asn1Tag.valueOf(0L), content);
        
    	sq.encode(fixed, oStream);
	}
	
}
