/*
 * Decodes a sequence holding an optional [0]-tagged set of certificate choices and an optional
 * [1]-tagged set of revocation entries into a CertificateRevocationSet. The constructor registers
 * both components with the inherited builder, and decode reads them back by position from the
 * sequence that decodeSequence returns.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;

import java.io.InputStream;

final class CertificateAndRevocationSetParser extends com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder {

	   
    public CertificateAndRevocationSetParser() {
    	// Tag 0 must be registered before tag 1, because decode reads the certificates at index 0.
    	builder.addOptional(Asn1Tag.valueOf(0L), TaggedValueSet.newReader(CertificateChoices.TEMPLATE));
    	builder.addOptional(Asn1Tag.valueOf(1L), TaggedValueSet.newReader(RevocationInfoChoice.PARSER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag encoding, InputStream stream) {
		ASN1Sequence data = decodeSequence(encoding, stream);
		CertificateRevocationSet certSet = new CertificateRevocationSet();
		// Positions 0 and 1 follow the order of the addOptional calls in the constructor.
		// Either value may be null.
		certSet.setCertificates((TaggedValueSet)data.get(0));
		certSet.setRevocations((TaggedValueSet)data.get(1));
		return certSet;
	}
	   
}
