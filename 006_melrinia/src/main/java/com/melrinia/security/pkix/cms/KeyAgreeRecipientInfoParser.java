package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedDecoder;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Element indices follow the order of builder.add calls: 0 version, 1 originator, 2 optional
 * attributes, 3 algorithm, 4 recipients.
 */
final class KeyAgreeRecipientInfoParser extends AbstractPrimitiveDecoder {

	public KeyAgreeRecipientInfoParser() {
		builder.add(IntegerValue.TEMPLATE);
		builder.add(new ASN1TaggedDecoder(ASN1Tag.contextTag(0), OriginatorIdentifierOrKey.DECODER));
		// The optional entry still takes index 2 when absent, so later indices do not shift.
		builder.addOptional(new ASN1TaggedDecoder(ASN1Tag.contextTag(1), Asn1OctetString.TEMPLATE));
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(RecipientInfoSet.decoder);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		try {
			ASN1Encoder encoder = decodeSequence(tag, in);
			// The originator arrives wrapped in its context-0 tag and must be unwrapped before
			// use.
			OriginatorIdentifierOrKey originator = (OriginatorIdentifierOrKey)((Asn1TaggedObject)encoder.getElement(1)).getWrapped();
			Asn1TaggedObject optionalNode = (Asn1TaggedObject)encoder.getElement(2);
			// Absent attributes give a null tagged node, so unwrapping is skipped and null is
			// passed on.
			Asn1OctetString attrs = optionalNode == null ? null : (Asn1OctetString)optionalNode.getWrapped();
			OriginatorInfo object = new OriginatorInfo(
					(IntegerValue)encoder.getElement(0),
					originator,
					(AlgorithmIdentifier)encoder.getElement(3),
					(RecipientInfoSet)encoder.getElement(4)
					);
			object.setAttrs(attrs);
			return object;
		} catch (Exception e) {
			// record which structure failed to decode, then pass the error on
			if (e instanceof ASN1Exception) {
				((ASN1Exception)e).addContext("KeyAgreeRecipientInfo()");
			}
			// Rethrows the same exception, so callers see the original type with the added
			// context.
			throw e;
		}
	}

}
