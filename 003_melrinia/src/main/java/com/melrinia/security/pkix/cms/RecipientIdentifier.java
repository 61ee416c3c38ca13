/*
 * Represents a two-way choice: a recipient is identified either by issuer and serial number or by
 * a subject key identifier octet string. The chosen value is wrapped by TaggedPrimitive, and type
 * records which alternative it is. Both are fixed at construction, by a factory or by getInstance
 * decoding BER with DECODER, and type drives getTag and the typed getters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

public class RecipientIdentifier extends TaggedPrimitive
{
	private final Type type;
	
	public enum Type
	{
		ISSUER_AND_SERIAL_NUMBER,
		SUBJECT_KEY_IDENTIFIER;
	}
	
	public static final Decoder2 DECODER = new RecipientIdentifierParser();
	
	RecipientIdentifier( Type type, TaggedEncodable inner )
	{
		super( RecipientIdentifier.class, inner );
		
		this.type = type;
	}

	public static RecipientIdentifier ofIssuerAndSerialNumber(IssuerAndSerialNumber inner)
	{
		return new RecipientIdentifier( Type.ISSUER_AND_SERIAL_NUMBER, inner );
	}

	public static RecipientIdentifier ofSubjectKeyIdentifier(OctetStringValue inner)
	{
		return new RecipientIdentifier( Type.SUBJECT_KEY_IDENTIFIER, inner );
	}
	
	public static RecipientIdentifier getInstance(byte[] buf) throws PKIXException
	{
		try
		{
			Object decoded = BerUtil.decode( DECODER, buf );
			
			return (RecipientIdentifier)decoded;
		}
		catch( DecodingException ex )
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex );
		}
	}

	public Type getType()
	{
		return type;
	}

	@Override
	public Asn1Tag getTag()
	{
		// Issuer-and-serial keeps IssuerAndSerialNumber's own TAG; the key identifier uses context
		// number 0, the only number typeOf treats specially.
		if( type == Type.ISSUER_AND_SERIAL_NUMBER )
		{
			return IssuerAndSerialNumber.TAG;
		}
		else
		{
			Asn1Assert.assertTrue( type == Type.SUBJECT_KEY_IDENTIFIER );
			
			return Asn1Tag.valueOf( 0 );
		}
	}

	/**
	 * Returns null for the other alternative instead of attempting a failing cast.
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber()
	{
		return (type == Type.ISSUER_AND_SERIAL_NUMBER) ?
				(IssuerAndSerialNumber)inner : null;
	}
	
	public OctetStringValue getSubjectKeyIdentifier()
	{
		return (type == Type.SUBJECT_KEY_IDENTIFIER) ?
				(OctetStringValue)inner : null;
	}
	
	public boolean isIssuerAndSerialNumber()
	{
		return (type == Type.ISSUER_AND_SERIAL_NUMBER);
	}
	
	public boolean isSubjectKeyIdentifier()
	{
		return (type == Type.SUBJECT_KEY_IDENTIFIER);
	}

	// maps the decoded context tag number to the choice alternative
	static Type typeOf( Asn1Tag tag )
	{
		// Only the number is compared, so any tag other than 0, whatever its class, maps to
		// issuer-and-serial.
		if( tag.getNumber() == 0L )
		{
			return Type.SUBJECT_KEY_IDENTIFIER;
		}
		else
		{
			return Type.ISSUER_AND_SERIAL_NUMBER;
		}
	}
}
