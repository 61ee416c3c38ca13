/*
 * Represents a three-way choice: an originator given by issuer and serial number, by a subject key
 * identifier, or by its public key. The chosen value is wrapped by TaggedPrimitive, and type
 * records which alternative it is. Both are fixed at construction, either by a factory or by
 * getInstance decoding BER with DECODER. The typed getters and getTag then branch on type.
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

public class OriginatorIdentifierOrKey extends TaggedPrimitive
{
	private final Type type;
	
	public enum Type
	{
		ISSUER_AND_SERIAL_NUMBER,
		SUBJECT_KEY_IDENTIFIER,
		ORIGINATOR_PUBLIC_KEY;
	}
	
	public static final Decoder2 DECODER = new OriginatorIdentifierOrKeyParser();
	
	/**
	 * Package-private, so outside code must use the factories, each of which pairs a Type with the
	 * matching inner class; type and inner are not checked against each other here.
	 */
	OriginatorIdentifierOrKey( Type type, TaggedEncodable inner )
	{
		super( OriginatorIdentifierOrKey.class, inner );
		
		this.type = type;
	}

	public static OriginatorIdentifierOrKey ofIssuerAndSerialNumber(IssuerAndSerialNumber inner)
	{
		return new OriginatorIdentifierOrKey( Type.ISSUER_AND_SERIAL_NUMBER, inner );
	}

	public static OriginatorIdentifierOrKey ofSubjectKeyIdentifier(OctetStringValue inner)
	{
		return new OriginatorIdentifierOrKey( Type.SUBJECT_KEY_IDENTIFIER, inner );
	}

	public static OriginatorIdentifierOrKey ofOriginatorPublicKey(OriginatorPublicKey inner)
	{
		return new OriginatorIdentifierOrKey( Type.ORIGINATOR_PUBLIC_KEY, inner );
	}
	
	/**
	 * Decodes buf with DECODER and casts the result; a DecodingException comes back as a
	 * PKIXException with INCORRECT_DECODING_ASN1, keeping the cause.
	 */
	public static OriginatorIdentifierOrKey getInstance(byte[] buf) throws PKIXException
	{
		try
		{
			Object decoded = BerUtil.decode( DECODER, buf );
			
			return (OriginatorIdentifierOrKey)decoded;
		}
		catch( DecodingException ex )
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex );
		}
	}
	
	/**
	 * The type test guards the cast, so holding another alternative yields null rather than a
	 * ClassCastException.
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
	
	public OriginatorPublicKey getOriginatorPublicKey()
	{
		return (type == Type.ORIGINATOR_PUBLIC_KEY) ?
				(OriginatorPublicKey)inner : null;
	}

	public boolean isIssuerAndSerialNumber()
	{
		return (type == Type.ISSUER_AND_SERIAL_NUMBER);
	}
	
	public boolean isSubjectKeyIdentifier()
	{
		return (type == Type.SUBJECT_KEY_IDENTIFIER);
	}

	public boolean isOriginatorPublicKey()
	{
		return (type == Type.ORIGINATOR_PUBLIC_KEY);
	}

	public Type getType()
	{
		return type;
	}
	
	@Override
	public Asn1Tag getTag()
	{
		// Issuer-and-serial keeps IssuerAndSerialNumber's own TAG, while the other two use context
		// numbers 1 and 0, which typeOf maps back.
		switch( type )
		{
			case ISSUER_AND_SERIAL_NUMBER: 
				return IssuerAndSerialNumber.TAG;
			
			case ORIGINATOR_PUBLIC_KEY:
				return Asn1Tag.valueOf( 1 );
			
			case SUBJECT_KEY_IDENTIFIER:
			default:
				Asn1Assert.assertTrue( type == Type.SUBJECT_KEY_IDENTIFIER );
				
				return Asn1Tag.valueOf( 0 );
		}
	}

	// maps the decoded context tag number to the choice alternative
	static Type typeOf( Asn1Tag tag )
	{
		// Only the tag number is read: 0 and 1 select the context-tagged alternatives, and any
		// other number falls through to issuer-and-serial.
		switch( (int)tag.getNumber() )
		{
			case 0:
				return Type.SUBJECT_KEY_IDENTIFIER;
			
			case 1:
				return Type.ORIGINATOR_PUBLIC_KEY;
			
			default:
				return Type.ISSUER_AND_SERIAL_NUMBER;
		}
	}
}
