/*
 * Decodes a sequence of an object identifier followed by an optional explicit [0] octet string
 * into an IdentifiedValue. The constructor fixes the component order that decode relies on when it
 * reads index 0 as the identifier and index 1 as the tagged wrapper.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ObjectIdentifierDecoder;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.Asn1OctetStringDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.ExplicitTaggedParser;

import com.melrinia.util.PolicyOid;

import java.io.InputStream;

final class OtherRevocationInfoParser extends com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder {

	public OtherRevocationInfoParser() {
		builder.add(new ObjectIdentifierDecoder());
		builder.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(0L), new Asn1OctetStringDecoder()));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag encoding, InputStream stream) {
		ASN1Sequence data = decodeSequence(encoding, stream);
		PolicyOid type = (PolicyOid)data.get(0);
		// When the [0] element is absent, index 1 is null and the value stays null; otherwise the
		// octet string is unwrapped from its explicit tag.
		OctetStringValue value = data.get(1) == null ? null : (OctetStringValue)((TaggedObject2)data.get(1)).getValue();
		IdentifiedValue info = new IdentifiedValue(type);
		info.setValue(value);
		return info;
	}

}
