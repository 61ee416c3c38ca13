/*
 * Decodes an ASN.1 CHOICE by trying a list of alternative decoders in the order they were added
 * and wrapping the first match in an Asn1ChoiceValue. An untagged alternative lets its own decoder
 * decide whether a tag fits, while a tagged alternative needs its tag to equal the element's tag.
 * matchesTag and decode walk the list in the same order with the same tests, so a tag accepted by
 * matchesTag is decoded by that same entry.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AsnChoice implements Decoder2
{
	/**
	 * Holds ChoiceEntry objects, and the list index is the choice index used by getChoiceType,
	 * getChoiceTag and removeChoice.
	 */
	private final List choices = new ArrayList();
	
	public void addChoice(Decoder2 decoder)
	{
		choices.add(new ChoiceEntry(decoder));
	}
	
	public void addChoice(Asn1Tag tag, Decoder2 decoder)
	{
		choices.add(new ChoiceEntry(tag, decoder));
	}
	
	public int size()
	{
		return choices.size();
	}
	
	public Decoder2 getChoiceType(int index)
	{
		return ((ChoiceEntry) choices.get(index)).getNode();
	}
	
	public Asn1Tag getChoiceTag(int index)
	{
		return ((ChoiceEntry) choices.get(index)).getScope();
	}
	
	public void clear()
	{
		choices.clear();
	}
	
	public void removeChoice(int index)
	{
		choices.remove(index);
	}
	
	@Override
	public boolean matchesTag(Asn1Tag tag)
	{
		int count = size();
		
		for (int i = 0; i < count; i++)
		{
			Asn1Tag choiceTag = getChoiceTag(i);
			
			if (choiceTag == null)
			{
				if (getChoiceType(i).matchesTag(tag)) return true;
			}
			else if (choiceTag.equals(tag))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public TaggedEncodable decode(InputStream in) throws DecodingException, IOException
	{
		// Only the header is peeked here to learn the tag (the stream is reset to it); the chosen
		// decoder then reads the whole element.
		Asn1Object tagProbe = Asn1Object.decodeFrom(in);
		Asn1Tag tag = tagProbe.getTag();
		int count = size();
		
		for (int i = 0; i < count; i++)
		{
			if (getChoiceTag(i) == null)
			{
				if (getChoiceType(i).matchesTag(tag))
				{
					TaggedEncodable content = getChoiceType(i).decode(in);
					return new Asn1ChoiceValue(content);
				}
			}
			else if (getChoiceTag(i).equals(tag))
			{
				TaggedEncodable content = getChoiceType(i).decode(getChoiceTag(i), in);
				return new Asn1ChoiceValue(getChoiceTag(i), content);
			}
		}
		
		// Reached only when no entry matched the peeked tag, including when the list is empty.
		throw new DecodingException("Decoding error ASN1Choice");
	}
	
	@Override
	public TaggedEncodable decode(Asn1Tag parentTag, InputStream in) throws DecodingException, IOException
	{
		// The parent tag is ignored, and the element's own tag picks the alternative.
		return decode(in);
	}
}
