/*
 * Decodes a choice between a GeneralNames under context tag [0] and a RelativeDistinguishedName
 * under tag [1], and wraps either one in a DistributionPointName. A choice carries its own tag, so
 * the tagged decode ignores the caller's tag and falls back to the plain decode. Tag matching is
 * handed to the same choice object.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.AsnChoice;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;

import java.io.IOException;
import java.io.InputStream;

final class DirectoryStringTemplate implements Decoder2 {
	private final AsnChoice choice = new AsnChoice();

	{
		this.choice.addChoice(Asn1Tag.valueOf(0L), GeneralNames.TEMPLATE);
		this.choice.addChoice(Asn1Tag.valueOf(1L), RelativeDistinguishedName.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final InputStream is) throws DecodingException, IOException {
	    final Asn1ChoiceValue value = (Asn1ChoiceValue) choice.decode(is);

	    // The wrapper is picked by the runtime type of the decoded value rather than by its tag. A
	    // value of any other type ends in DecodingException.
	    if (value.getValue() instanceof GeneralNames) {
	        return new DistributionPointName((GeneralNames) value.getValue());
	    } else if (value.getValue() instanceof RelativeDistinguishedName) {
	        return new DistributionPointName((RelativeDistinguishedName) value.getValue());
	    }

	    throw new DecodingException("Illegal value");
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream is) throws DecodingException, IOException {
		DistributionPointName.logger.warn(LogField.comment("A ASN1Choice cannot be implicitly tagged"));
		// The passed tag is not used; the value is read as the untagged choice after the warning.
		return decode(is);
	}

	@Override
	public final boolean matchesTag(final Asn1Tag tag) {
		DistributionPointName.logger.debug(LogField.formatFields(new LogField(LogKey.TAG, tag)));
		return this.choice.matchesTag(tag);
	}

}
