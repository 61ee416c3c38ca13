package com.melrinia.security.pkix.cms;

import com.melrinia.crl.AnyValue;
import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.ObjectId;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;

import java.io.InputStream;

final class ContentAndTypeDecoder extends AbstractSequenceDecoder {
	
	/**
	 * Two required elements, an OID then an undecoded value; the value is kept raw and interpreted
	 * by the caller.
	 */
	public ContentAndTypeDecoder() {
		template.add(ObjectId.decoder);
		template.add(AnyValue.decoder);
	}

	@Override
	public final Asn1Value decodeValue(final Tag optionalTag,
			final InputStream input) {
		Sequence seq = readSequence(optionalTag, input);
		return new ContentAndType(seq.<ObjectId> get(0), seq.<AnyValue> get(1));
	}
}
