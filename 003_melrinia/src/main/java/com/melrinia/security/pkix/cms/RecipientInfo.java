/*
 * Represents a five-way choice of recipient information, holding the chosen value in a
 * TaggedPrimitive with a Type that names the alternative. Instances come from the five factories
 * or from getInstance, which decodes BER with DECODER. Only the key-transport and key-agreement
 * alternatives have typed getters; the KEK, password and other alternatives take a plain
 * Asn1Value. getTag and typeOf map between alternatives and tag numbers in opposite directions.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;

public class RecipientInfo extends TaggedPrimitive
{
	private final Type type;
	
	public enum Type
	{
		KEY_TRANS_RECIPIENT_INFO,
		KEY_ARGEE_RECIPIENT_INFO,
		KEK_RECIPIENT_INFO,
		PASSWORD_RECIPIENT_INFO,
		OTHER_RECIPIENT_INFO;
	}
	
	public static final Decoder2 DECODER = new RecipientInfoParser();
	
	RecipientInfo( Type type, TaggedEncodable inner )
	{
		super( RecipientInfo.class, inner );
		
		this.type = type;
		
		// inner is checked only after the super call, since Java requires super to run first;
		// neither sibling choice class makes this check.
		PKIXUtils.verifyNotNull( inner );
	}

	public static RecipientInfo ofKeyTransRecipientInfo(KeyTransRecipientInfo inner)
	{
		return new RecipientInfo( Type.KEY_TRANS_RECIPIENT_INFO, inner );
	}
	
	public static RecipientInfo ofKeyAgreeRecipientInfo(KeyAgreeRecipientInfo inner)
	{
		return new RecipientInfo( Type.KEY_ARGEE_RECIPIENT_INFO, inner );
	}
	
	/**
	 * The KEK, password and other alternatives accept a generic Asn1Value and have no typed getter
	 * in this class.
	 */
	public static RecipientInfo ofKekRecipientInfo(Asn1Value inner)
	{
		return new RecipientInfo( Type.KEK_RECIPIENT_INFO, inner );
	}
	
	public static RecipientInfo ofPasswordRecipientInfo(Asn1Value inner)
	{
		return new RecipientInfo( Type.PASSWORD_RECIPIENT_INFO, inner );
	}
	
	public static RecipientInfo ofOtherRecipientInfo(Asn1Value inner)
	{
		return new RecipientInfo( Type.OTHER_RECIPIENT_INFO, inner );
	}
	
	public static RecipientInfo getInstance(byte[] buf) throws PKIXException
	{
		try
		{
			Object decoded = BerUtil.decode( DECODER, buf );
			
			return (RecipientInfo)decoded;
		}
		catch( DecodingException ex )
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex );
		}
	}

	public KeyTransRecipientInfo getKeyTransRecipientInfo()
	{
		return (type == Type.KEY_TRANS_RECIPIENT_INFO)?
				(KeyTransRecipientInfo)inner : null;
	}
	
	public KeyAgreeRecipientInfo getKeyAgreeRecipientInfo()
	{
		return (type == Type.KEY_ARGEE_RECIPIENT_INFO)?
				(KeyAgreeRecipientInfo)inner : null;
	}

	public Type getType()
	{
		return type;
	}

	@Override
	public Asn1Tag getTag()
	{
		// Key transport keeps KeyTransRecipientInfo's own TAG, and the others use context numbers
		// 1 to 4 in declaration order. For example, PASSWORD_RECIPIENT_INFO gives tag 3, and
		// typeOf on a tag numbered 3 gives it back.
		switch( type )
		{
			case KEY_TRANS_RECIPIENT_INFO:
				return KeyTransRecipientInfo.TAG;
				
			case KEY_ARGEE_RECIPIENT_INFO:
				return Asn1Tag.valueOf( 1 );
				
			case KEK_RECIPIENT_INFO:
				return Asn1Tag.valueOf( 2 );
				
			case PASSWORD_RECIPIENT_INFO:
				return Asn1Tag.valueOf( 3 );
				
			case OTHER_RECIPIENT_INFO:
			default:
				Asn1Assert.assertTrue( type == Type.OTHER_RECIPIENT_INFO );
								
				return Asn1Tag.valueOf( 4 );
		}
	}

	// maps the decoded context tag number to the choice alternative
	static Type typeOf( Asn1Tag tag )
	{
		// Numbers 1 to 4 pick the tagged alternatives; any other number, such as 0, falls to key
		// transport.
		switch( (int)tag.getNumber() )
		{
			case 1:
				return Type.KEY_ARGEE_RECIPIENT_INFO;
				
			case 2:
				return Type.KEK_RECIPIENT_INFO;
				
			case 3:
				return Type.PASSWORD_RECIPIENT_INFO;
				
			case 4:
				return Type.OTHER_RECIPIENT_INFO;
				
			default:
				return Type.KEY_TRANS_RECIPIENT_INFO;
		}
	}
}
