/*
 * Decodes a ten-slot TSTInfo sequence into a TstInfo. It checks the version against 1, builds the
 * object from the four required parts, then applies the optional parts through setters. The
 * ordering slot has a false default, so a value is always present, but that value never reaches
 * TstInfo or its encoding.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.DerBoolean;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;

import java.io.IOException;
import java.io.InputStream;

final class TstInfoDecoder extends AbstractPrimitiveDecoder {

	public TstInfoDecoder() {
		super();
		builder.add(AsnInteger.DECODER); // PARAM_VERSION
		builder.add(PolicyOid.DECODER); // PARAM_POLICY
		builder.add(MessageImprint.PARSER); // PARAM_MSG_IMPRINT
		builder.add(AsnInteger.DECODER); // PARAM_SERIAL_NUMBER
		builder.add(DateValue.DECODER); // PARAM_GEN_TIME
		builder.addOptional(Accuracy.PARSER); // PARAM_ACCURACY
		builder.add(DerBoolean.DECODER, new DerBoolean(false)); // PARAM_ORDERING
		builder.addOptional(AsnInteger.DECODER); // PARAM_NONCE
		// The TSA name is registered as a tagged-object template under tag 0, not as a tagged slot
		// like the extensions. decode therefore receives a TaggedObject2 and must unwrap it.
		builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0), GeneralName.DECODER)); // PARAM_TSA
		builder.addOptional(Asn1Tag.valueOf(1), Extensions.TEMPLATE); // PARAM_EXTENSIONS
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws IOException {
		ASN1Sequence sequence = decodeSequence(tag, is);
		PKIXUtils.compareVersion(1, ((AsnInteger) sequence.get(0)).intValue());
		PolicyOid policy = (PolicyOid) sequence.get(1);
		MessageImprint messageImprint = (MessageImprint) sequence.get(2);
		AsnInteger serialNumber = (AsnInteger) sequence.get(3);
		DateValue genTime = (DateValue) sequence.get(4);
		Accuracy accuracy = (Accuracy) sequence.get(5);
		// the ordering flag is read but not kept
		sequence.get(6);
		AsnInteger nonce = (AsnInteger) sequence.get(7);
		// Slot indices follow registration order in the constructor; inserting a slot there shifts
		// every index read below.
		TaggedObject2 taggedObject = (TaggedObject2) sequence.get(8);
		Extensions extensions = (Extensions) sequence.get(9);

		TstInfo tstInfo = new TstInfo(policy, messageImprint, serialNumber, genTime);
		tstInfo.setAccuracy(accuracy);
		tstInfo.setNonce(nonce);
		// An absent TSA leaves slot 8 null, and the TSA stays null instead of being unwrapped.
		tstInfo.setTsa(taggedObject == null ? null : (GeneralName) taggedObject.getValue());
		tstInfo.setExtensions(extensions);
		return tstInfo;
	}
}
