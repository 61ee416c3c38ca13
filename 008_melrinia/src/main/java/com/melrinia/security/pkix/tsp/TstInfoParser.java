/*
 * Decodes a time-stamp token info sequence. The constructor registers one decoder per field in
 * encoded order, and decode reads the results back by index. The version is checked against 1
 * first. The four required fields go to the TstInfo constructor, and the optional ones are applied
 * through setters. The ordering flag is decoded but not stored on the result.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.DerBoolean;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;

import java.io.IOException;
import java.io.InputStream;

final class TstInfoParser extends AbstractPrimitiveDecoder {

	public TstInfoParser() {
		super();
		// AsnInteger serves as the INTEGER type here; the version, the serial number and the
		// optional nonce all use it.
		this.builder.add(AsnInteger.DECODER);
		this.builder.add(PolicyOid.DECODER);
		this.builder.add(MessageImprint.PARSER);
		this.builder.add(AsnInteger.DECODER);
		this.builder.add(DateValue.DECODER);
		this.builder.addOptional(Accuracy.PARSER);
		// ordering, false by default
		this.builder.add(DerBoolean.DECODER, new DerBoolean(false));
		this.builder.addOptional(AsnInteger.DECODER);
		// The TSA name comes wrapped under explicit context tag 0, and extensions come under
		// context tag 1.
		this.builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), GeneralName.DECODER));
		this.builder.addOptional(Asn1Tag.valueOf(1L), Extensions.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) throws IOException {
		final ASN1Sequence sequence = decodeSequence(tag, input);
		// The indexes follow the registration order: 0 version, 1 policy, 2 imprint, 3 serial, 4
		// genTime, 5 accuracy, 6 ordering, 7 nonce, 8 tsa, 9 extensions.
		int version = ((AsnInteger) sequence.get(0)).intValue();
		// The decoded version is compared with the expected value 1 before any other field is
		// used.
		PKIXUtils.compareVersion(1, version);
		final PolicyOid policy = (PolicyOid) sequence.get(1);
		final MessageImprint messageImprint = (MessageImprint) sequence.get(2);
		final AsnInteger serialNumber = (AsnInteger) sequence.get(3);
		final DateValue genTime = (DateValue) sequence.get(4);
		final Accuracy accuracy = (Accuracy) sequence.get(5);
		// ordering is read but not kept
		sequence.get(6);
		final AsnInteger nonce = (AsnInteger) sequence.get(7);
		final TaggedObject2 taggedTsa = (TaggedObject2) sequence.get(8);
		final Extensions exts = (Extensions) sequence.get(9);
		TstInfo tstInfo = new TstInfo(policy, messageImprint, serialNumber, genTime);
		tstInfo.setAccuracy(accuracy);
		tstInfo.setNonce(nonce);
		// The explicit tag wrapper is removed, and an absent TSA stays null instead of being
		// dereferenced.
		tstInfo.setTsa((GeneralName) (taggedTsa == null ? null : taggedTsa.getValue()));
		tstInfo.setExtensions(exts);
		return tstInfo;
	}
}
