/*
 * Supplies the BMP-string details that AbstractStringType asks for: the tag it recognises, a new
 * BmpStringBuilder decoder on each call, the value built from a character array, and its type
 * name.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class Asn1BmpStringType extends AbstractStringType implements Decoder2{
	protected Asn1Tag getTag(){
		return BmpStringValue.TAG;
	}

	public boolean matchesTag(Asn1Tag tag){
		return BmpStringValue.TAG.equals(tag);
	}

	protected Asn1Decoder getCodec(){
		return new BmpStringBuilder();
	}

	protected EncodedValue createValue(char[] alphabet) throws CharConversionException{
		return new BmpStringValue(alphabet);
	}

	protected String getTypeName(){
		return "ASN1BMPString";
	}
}
