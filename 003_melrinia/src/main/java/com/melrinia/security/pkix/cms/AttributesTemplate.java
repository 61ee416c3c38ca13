/*
 * Turns an encoded set of Attribute items into an Attributes object. The parent PrimitiveParser
 * keeps Attribute.TEMPLATE as its element decoder, and decode hands the input to it before
 * wrapping the result.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.PrimitiveParser;

import java.io.IOException;
import java.io.InputStream;

/** Decodes a set of Attribute values into {@link Attributes}. */
final class AttributesTemplate extends PrimitiveParser{

	public AttributesTemplate(){
		super(Attribute.TEMPLATE);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag context, InputStream speech)
	throws DecodingException, IOException{
		// The cast requires structure to yield a TaggedValueSet; any other result type throws
		// ClassCastException here.
		TaggedValueSet attributes=
			(TaggedValueSet)structure.decode(context,speech);
		return new Attributes(attributes);
	}
}
