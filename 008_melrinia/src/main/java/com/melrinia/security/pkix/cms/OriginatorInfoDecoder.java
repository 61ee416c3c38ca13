package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.ChoiceSet;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;

import java.io.InputStream;

final class OriginatorInfoDecoder extends AbstractSequenceDecoder {

	/**
	 * Both members are optional and tagged [0] and [1]; either getter result may be null when the
	 * tag is absent.
	 */
	public OriginatorInfoDecoder() {
		template.addOptional(Tag.tagged(0L), ChoiceSet.setOf(CertificateChoices.decoder));
		template.addOptional(Tag.tagged(1L), ChoiceSet.setOf(RevocationInfoChoice.decoder));
	}
	
	@Override
	public final Asn1Value decodeValue(Tag optionalTag, InputStream input) {
		Sequence seq = readSequence(optionalTag, input);
		OriginatorInfo info = new OriginatorInfo();
		info.setCertificates(seq.<ChoiceSet>get(0));
		info.setCrls(seq.<ChoiceSet>get(1));
		return info;
	}
}
