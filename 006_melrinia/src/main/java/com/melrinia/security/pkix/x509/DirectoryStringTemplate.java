package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ChoiceTemplate;
import com.melrinia.security.asn1.ASN1ChoiceValue;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.log.LogEntry;
import com.melrinia.security.pkix.log.LogKey;

import java.io.IOException;
import java.io.InputStream;

final class DirectoryStringTemplate implements ASN1Decoder {
	private final ASN1ChoiceTemplate choice = new ASN1ChoiceTemplate();

	{
		// Alternative [0] is GeneralNames and [1] is RelativeDistinguishedName. Either one is
		// wrapped in a DistributionPointName.
		this.choice.add(ASN1Tag.ofNumber(0L), GeneralNames.TEMPLATE);
		this.choice.add(ASN1Tag.ofNumber(1L), RelativeDistinguishedName.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(final InputStream is) throws ASN1Exception, IOException {
	    final ASN1ChoiceValue value = (ASN1ChoiceValue) choice.decode(is);

	    if (value.getValue() instanceof GeneralNames) {
	        return new DistributionPointName((GeneralNames) value.getValue());
	    } else if (value.getValue() instanceof RelativeDistinguishedName) {
	        return new DistributionPointName((RelativeDistinguishedName) value.getValue());
	    }

	    // Reached when the choice yields a value of neither type.
	    throw new ASN1Exception("Illegal value");
	}

	@Override
	public final ASN1Parameters decode(final ASN1Tag tag, final InputStream is) throws ASN1Exception, IOException {
		DistributionPointName.LOG.warn(LogEntry.message("A ASN1Choice cannot be implicitly tagged"));
		return decode(is);
	}

	@Override
	public final boolean matchesTag(final ASN1Tag tag) {
		DistributionPointName.LOG.debug(LogEntry.format(new LogEntry(LogKey.TAG, tag)));
		return this.choice.matchesTag(tag);
	}

}
