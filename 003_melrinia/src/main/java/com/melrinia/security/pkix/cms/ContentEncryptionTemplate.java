/*
 * Decodes a SEQUENCE holding an object identifier followed by an optional explicitly tagged [0]
 * value of any type, and builds a ContentInfo from the two.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1AnyDecoder;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.ObjectIdentifierDecoder;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class ContentEncryptionTemplate extends BaseDecoder{
	public ContentEncryptionTemplate(){
		schema.add(new ObjectIdentifierDecoder());
		schema.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(0),
				new Asn1AnyDecoder()));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag context,InputStream speech){
		ASN1Sequence value=parseElements(context,speech);
		// The optional slot reads as null when [0] is absent. Otherwise the explicit tag wrapper
		// is stripped, so ContentInfo receives only the inner value.
		TaggedEncodable parameters=(value.get(1)==null)
			?null:((TaggedValue)value.get(1)).getValue();
		return new ContentInfo((PolicyOid)value.get(0),parameters);
	}
}
