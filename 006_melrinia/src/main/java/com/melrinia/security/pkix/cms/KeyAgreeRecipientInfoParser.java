/*
 * Reads a five-entry sequence and builds an OriginatorInfo from it: a version integer, an
 * originator under explicit tag 0, an optional octet string under explicit tag 1, an algorithm
 * identifier and a recipient info set. Explicitly tagged entries come back wrapped in
 * TaggedObject2 and are unwrapped here. Any DecodingException is labelled with this structure's
 * name before it is rethrown.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KeyAgreeRecipientInfoParser extends AbstractPrimitiveDecoder {

	public KeyAgreeRecipientInfoParser() {
		builder.add(AsnInteger.DECODER);
		builder.add(new ExplicitTaggedParser(Asn1Tag.valueOf(0), OriginatorIdentifierOrKey.DECODER));
		builder.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(1), OctetStringValue.DECODER));
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(RecipientInfoSet.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		try {
			ASN1Sequence sequence = decodeSequence(tag, in);
			// Entry 1 is the explicit [0] wrapper, so the originator is its inner value.
			OriginatorIdentifierOrKey originator = (OriginatorIdentifierOrKey)((TaggedObject2)sequence.get(1)).getValue();
			// The optional [1] entry keeps index 2 even when absent, in which case it is null and
			// attrs stays null, so the later entries are read at 3 and 4.
			TaggedObject2 optionalNode = (TaggedObject2)sequence.get(2);
			OctetStringValue attrs = optionalNode == null ? null : (OctetStringValue)optionalNode.getValue();
			OriginatorInfo object = new OriginatorInfo(
					(AsnInteger)sequence.get(0),
					originator,
					(AlgorithmIdentifier)sequence.get(3),
					(RecipientInfoSet)sequence.get(4)
					);
			// Attributes are set after construction because they are optional and not a
			// constructor argument.
			object.setAttrs(attrs);
			return object;
		} catch (Exception e) {
			// record which structure failed to decode, then pass the error on
			if (e instanceof DecodingException) {
				((DecodingException)e).addContext("KeyAgreeRecipientInfo()");
			}
			throw e;
		}
	}

}
