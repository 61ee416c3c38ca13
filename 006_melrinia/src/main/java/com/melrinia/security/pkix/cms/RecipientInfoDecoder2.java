package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1SetOf;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a set of recipient infos and wraps it in RecipientInfos.
 */
final class RecipientInfoDecoder2 extends AbstractPrimitiveDecoder2 {
	public RecipientInfoDecoder2() {
		super(RecipientInfo.DECODER);
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream encoded)
			throws ASN1Exception, IOException {
		ASN1SetOf set = (ASN1SetOf )registry.decode(tag, encoded);
		return new RecipientInfos(set);
	}
}
