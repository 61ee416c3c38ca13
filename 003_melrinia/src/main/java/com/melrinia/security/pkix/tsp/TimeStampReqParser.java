/*
 * Decodes a TimeStampReq: the schema lists the six fields in order, and decode checks the version,
 * builds a TimeStampReq from the message imprint, then sets the remaining fields on it.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DerBoolean;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

//TimeStampReq ::= SEQUENCE {
//	version INTEGER { v1(1) },
//	messageImprint MessageImprint,
//	reqPolicy TSAPolicyId OPTIONAL,
//	nonce INTEGER OPTIONAL,
//	certReq BOOLEAN DEFAULT FALSE,
//	extensions [0] IMPLICIT Extensions OPTIONAL
//}
final class TimeStampReqParser extends BaseDecoder {

	public TimeStampReqParser() {
		schema.add(AsnInteger.DECODER); // version
		schema.add(MessageImprint.PARSER); // messageImprint
		schema.addOptional(PolicyOid.DECODER); // reqPolicy OPTIONAL.
		schema.addOptional(AsnInteger.DECODER); // nonce
		// Passing false as the default lets decode call isTrue on slot 4 without a null check when
		// certReq is absent.
		schema.add(DerBoolean.DECODER,
				new DerBoolean(false)); // certReq BOOLEAN DEFAULT FALSE.
		schema.addOptional(Asn1Tag.valueOf(0L),
				Extensions.TEMPLATE); // extensions
	}

	@Override
	public TaggedEncodable decode(Asn1Tag tagFromParent,
			InputStream in) throws IOException {
		ASN1Sequence seq = super.parseElements(tagFromParent, in);
		// Check version of syntax.
		AsnInteger version = (AsnInteger) seq.get(0);
		// Only version 1 is accepted; any other value, such as 2, rejects the whole request with
		// an IOException.
		if (version.intValue() != 0x01)
			throw new IOException("Unsupported syntax version " + version);

		MessageImprint messageImprint = (MessageImprint) seq.get(1);
		// Slots 2, 3 and 5 are optional and hold null when absent; the setters below receive those
		// nulls as they are.
		PolicyOid reqPolicy = (PolicyOid) seq.get(2);
		AsnInteger nonce = (AsnInteger) seq.get(3);
		DerBoolean certReq = (DerBoolean) seq.get(4);
		Extensions extensions = (Extensions) seq.get(5);
		TimeStampReq ret = new TimeStampReq(messageImprint);
		ret.setReqPolicy(reqPolicy);
		ret.setNonce(nonce);
		ret.setCertReq(certReq.isTrue());
		ret.setExts(extensions);
		return ret;
	}

}
