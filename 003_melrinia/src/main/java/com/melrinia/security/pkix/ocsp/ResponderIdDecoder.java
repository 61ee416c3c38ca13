package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.Choice;
import com.melrinia.security.asn1.ChoiceDecoder;
import com.melrinia.security.asn1.Decoder;
import com.melrinia.security.asn1.OctetString;
import com.melrinia.security.asn1.Tag;
import com.melrinia.security.asn1.TaggedObject;
import com.melrinia.security.pkix.x509.DistinguishedName;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the two-way choice of a responder identity: [1] explicit distinguished name, or [2]
 * explicit octet string holding a key hash.
 */
final class ResponderIdDecoder implements Decoder
{
	private final ChoiceDecoder decoders;
	
	
	public ResponderIdDecoder()
	{
		decoders = new ChoiceDecoder();
		
		decoders.add(TaggedObject2.createTemplate(Tag.contextSpecific(1), DistinguishedName.TEMPLATE));
		decoders.add(TaggedObject2.createTemplate(Tag.contextSpecific(2), OctetString.TEMPLATE));
	}

	
	@Override
	public final boolean canDecode(Tag tag)
	{
		return decoders.canDecode(tag);
	}

	
	@Override
	public final ASN1Object decode(InputStream stream) throws ASN1Exception, IOException
	{
		// Any tag other than [1] is treated as the key-hash branch, so this relies on the choice
		// decoder accepting only [1] and [2].
		Choice rid = (Choice) decoders.decode(stream);
		
		if (rid.getTag().equals(Tag.contextSpecific(1)))
		{
			DistinguishedName name = (DistinguishedName) ((TaggedObject) rid.getValue()).getObject();
			
			return new ResponderId(name);
		}
		else
		{
			OctetString keyHash = (OctetString) ((TaggedObject) rid.getValue()).getObject();
			
			return new ResponderId(keyHash);
		}
	}


	/**
	 * The outer tag is ignored because the choice itself carries the branch tag.
	 */
	@Override
	public final ASN1Object decode(Tag tag, InputStream stream) throws ASN1Exception, IOException
	{
		return decode(stream);
	}
}
