/*
 * Decodes a two-element SEQUENCE, an object identifier followed by a value of any kind, into an
 * IdentifierValue that pairs the two.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class DigestedDataTemplate extends BaseDecoder{
	public DigestedDataTemplate(){
		schema.add(PolicyOid.DECODER);
		schema.add(Asn1Value.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag context,InputStream speech){
		// Both schema entries are required, so positions 0 and 1 follow the order in which the
		// constructor added them.
		ASN1Sequence value=parseElements(context,speech);
		PolicyOid id=(PolicyOid)value.get(0);
		Asn1Value primitive=(Asn1Value)value.get(1);
		return new IdentifierValue(id, primitive);
	}
}
