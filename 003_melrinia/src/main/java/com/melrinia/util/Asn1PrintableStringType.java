/*
 * Supplies what a string-type base class needs for one ASN.1 string kind: the tag it answers to, a
 * character reader as codec, and a factory that wraps decoded characters in a value object.
 */
package com.melrinia.util;

import java.io.CharConversionException;

/**
 * DER/BER decoder for common Printable String ASN.1 items.
 */
public class Asn1PrintableStringType extends AbstractStringType implements Decoder2
{
	protected Asn1Tag getTag()
	{
		return BerCharString.DEFAULT_TAG;
	}

	public boolean matchesTag(Asn1Tag tag)
	{
		// Only an exact match on the default tag is accepted.
		return BerCharString.DEFAULT_TAG.equals(tag);
	}

	protected Asn1Decoder getCodec()
	{
		return new BerCharReader();
	}

	protected EncodedValue createValue(char[] data) throws CharConversionException
	{
		return new BerCharString(data);
	}

	protected String getTypeName()
	{
		return "ASN1PrintableString";
	}
}
