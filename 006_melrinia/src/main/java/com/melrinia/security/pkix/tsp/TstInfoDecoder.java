package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Boolean;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;

import java.io.IOException;
import java.io.InputStream;

/**
 * Slot indexes in decode follow the order of the templates added here; inserting a template shifts
 * every later index.
 */
final class TstInfoDecoder extends AbstractPrimitiveDecoder {

	public TstInfoDecoder() {
		super();
		builder.add(IntegerValue.TEMPLATE); // PARAM_VERSION
		builder.add(ASN1ObjectIdentifier.TEMPLATE); // PARAM_POLICY
		builder.add(MessageImprint.TEMPLATE); // PARAM_MSG_IMPRINT
		builder.add(IntegerValue.TEMPLATE); // PARAM_SERIAL_NUMBER
		builder.add(GeneralizedTime.TEMPLATE); // PARAM_GEN_TIME
		builder.addOptional(Accuracy.DECODER); // PARAM_ACCURACY
		// ordering has a default of false so that slot 6 is always filled, which keeps the indexes
		// after it fixed.
		builder.add(ASN1Boolean.TEMPLATE, new ASN1Boolean(false)); // PARAM_ORDERING
		builder.addOptional(IntegerValue.TEMPLATE); // PARAM_NONCE
		builder.addOptional(Asn1TaggedObject.create(ASN1Tag.of(0), GeneralName.TEMPLATE)); // PARAM_TSA
		builder.addOptional(ASN1Tag.of(1), Extensions.TEMPLATE); // PARAM_EXTENSIONS
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream is) throws IOException {
		ASN1Encoder encoder = decodeSequence(tag, is);
		// Rejects any version other than 1 before the other fields are read.
		PKIXUtils.compareVersion(1, ((IntegerValue) encoder.get(0)).intValue());
		ASN1ObjectIdentifier policy = (ASN1ObjectIdentifier) encoder.get(1);
		MessageImprint messageImprint = (MessageImprint) encoder.get(2);
		IntegerValue serialNumber = (IntegerValue) encoder.get(3);
		GeneralizedTime genTime = (GeneralizedTime) encoder.get(4);
		Accuracy accuracy = (Accuracy) encoder.get(5);
		// the ordering flag is read but not kept
		encoder.get(6);
		IntegerValue nonce = (IntegerValue) encoder.get(7);
		Asn1TaggedObject taggedObject = (Asn1TaggedObject) encoder.get(8);
		Extensions extensions = (Extensions) encoder.get(9);

		TstInfo tstInfo = new TstInfo(policy, messageImprint, serialNumber, genTime);
		tstInfo.setAccuracy(accuracy);
		tstInfo.setNonce(nonce);
		// tsa arrives wrapped in an explicit tag 0; it is unwrapped only when present.
		tstInfo.setTsa(taggedObject == null ? null : (GeneralName) taggedObject.getObject());
		tstInfo.setExtensions(extensions);
		return tstInfo;
	}
}
