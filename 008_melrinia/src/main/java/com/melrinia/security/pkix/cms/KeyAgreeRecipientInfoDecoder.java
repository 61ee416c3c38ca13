/*
 * Decodes a five-element SEQUENCE into a KeyAgreeRecipientInfo: a request key, an originator under
 * tag 0, an optional HashValue under tag 1, an algorithm identifier and an other-key-attribute
 * wrapper. Tagged elements are unwrapped with getValue before use, and a BasicResponseException
 * gets a context label before being rethrown.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.RequestKey;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.crl.TaggedDecoder;
import com.melrinia.crl.TaggedElement;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KeyAgreeRecipientInfoDecoder extends AbstractSequenceDecoder {

	public KeyAgreeRecipientInfoDecoder() {
		template.add(RequestKey.decoder);
		template.add(new TaggedDecoder(Tag.tagged(0L), OriginatorIdentifierOrKey.decoder));
		template.addOptional(new TaggedDecoder(Tag.tagged(1L), HashValue.decoder));
		template.add(AlgorithmIdentifier.TEMPLATE);
		template.add(OtherKeyAttributeWrapper.decoder);
	}
	
	@Override
	public final Asn1Value decodeValue(Tag optionalTag, InputStream input) {
		try {
			Sequence seq = readSequence(optionalTag, input);
			// Index 1 holds the tag-0 wrapper, so the originator is its inner value, not the
			// element itself.
			OriginatorIdentifierOrKey origIdent = (OriginatorIdentifierOrKey) (seq.<TaggedElement> get(1))
					.getValue();
			TaggedElement ukmElement = seq.<TaggedElement> get(2);
			// The tag-1 element is optional, so an empty slot yields a null ukm.
			HashValue ukm = ukmElement == null ? null : (HashValue) ukmElement.getValue();
			KeyAgreeRecipientInfo info = new KeyAgreeRecipientInfo(seq.<RequestKey> get(0),origIdent,seq.<AlgorithmIdentifier>get(3),seq.<OtherKeyAttributeWrapper>get(4));
			info.setUkm(ukm);
			return info;
		} catch (Exception e) {
			// BasicResponseException reaches this point without being declared
			if (e instanceof BasicResponseException) {
				((BasicResponseException) e).addContext("KeyAgreeRecipientInfo()");
			}
			// Rethrowing a variable typed Exception compiles because Java's precise rethrow lets
			// only the unchecked exceptions the try block can throw pass through.
			throw e;
		}
	}
}
