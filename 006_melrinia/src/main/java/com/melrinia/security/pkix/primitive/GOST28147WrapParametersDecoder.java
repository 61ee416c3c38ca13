package com.melrinia.security.pkix.primitive;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.ASN1Null;

import java.io.IOException;
import java.io.InputStream;

/** Decodes the GOST28147WrapParameters choice. */
final class GOST28147WrapParametersDecoder extends SequenceBasedParser {

	public GOST28147WrapParametersDecoder() {
		super();
		// register the NULL and the parameters alternatives
		template.addChoice(ASN1Null.DECODER);
		// The alternatives are told apart only by tag.
		template.addChoice(VectorParams.PARSER);
	}

	@Override
	public final TaggedEncodable decode(final InputStream in) throws DecodingException, IOException {
		Asn1ChoiceValue parsed = (Asn1ChoiceValue) template.decode(in);
		Asn1Tag tag = parsed.getTag();
		GOST28147WrapParameters.Type type;
		// Any tag other than NULL is treated as the parameters alternative, so the value then has
		// to be VectorParams.
		if (tag.equals(ASN1Null.TAG))
			type = GOST28147WrapParameters.Type.NULL;
		else
			type = GOST28147WrapParameters.Type.GOST28147_PARAMETERS;
		TaggedEncodable value = parsed.getValue();
		return new GOST28147WrapParameters(type, value);
	}

}
