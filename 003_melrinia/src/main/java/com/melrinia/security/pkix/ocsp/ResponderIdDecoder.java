/*
 * Decodes a ResponderID choice, where tag [1] carries a Name and tag [2] an octet-string key hash,
 * and unwraps the chosen alternative into a ResponderID.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;


import java.io.IOException;
import java.io.InputStream;

final class ResponderIdDecoder implements Decoder2
{
	/**
	 * Holds the two tagged alternatives, and both matchesTag and decode defer to it.
	 */
	private final AsnChoice decoders;
	
	
	public ResponderIdDecoder()
	{
		decoders = new AsnChoice();
		
		decoders.addChoice(TaggedObject2.createTemplate(Asn1Tag.valueOf(1), Name.DECODER));
		decoders.addChoice(TaggedObject2.createTemplate(Asn1Tag.valueOf(2), OctetStringValue.DECODER));
	}

	
	@Override
	public final boolean matchesTag(Asn1Tag tag)
	{
		return decoders.matchesTag(tag);
	}

	
	@Override
	public final TaggedEncodable decode(InputStream stream) throws DecodingException, IOException
	{
		Asn1ChoiceValue rid = (Asn1ChoiceValue) decoders.decode(stream);
		
		// Only tag [1] is tested here, and with just [1] and [2] registered, any other alternative
		// is read as the [2] key hash.
		if (rid.getTag().equals(Asn1Tag.valueOf(1)))
		{
			// Each alternative is a TaggedObject2, so its inner value has to be taken out before
			// the cast.
			Name name = (Name) ((TaggedObject2) rid.getValue()).getValue();
			
			return new ResponderID(name);
		}
		else
		{
			OctetStringValue keyHash = (OctetStringValue) ((TaggedObject2) rid.getValue()).getValue();
			
			return new ResponderID(keyHash);
		}
	}


	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException
	{
		// The passed tag is ignored, and decoding proceeds as in the one-argument decode.
		return decode(stream);
	}
}
