package com.melrinia.security.pkix.cms;

import com.melrinia.support.Asserts;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Tagged;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells apart a [0]-tagged subject key identifier and an untagged issuer-and-serial sequence.
 */
final class SignerIdentifierDecoder extends BaseDecoder {
	public SignerIdentifierDecoder() {
		template.add(ASN1Tag.contextSpecific(0L), Asn1OctetString.decoder);
		template.add(IssuerAndSerialNumber.decoder);
	}
	
	@Override
	public final ASN1Parameters decode(InputStream encoded) throws ASN1Exception, IOException {
		SignerIdentifier result = null;
		ASN1Tagged ctx = (ASN1Tagged )template.decode(encoded);
		// Compared by reference with ==; the branch depends on the template returning that same
		// tag instance for a sequence.
		if (ctx.getTag() == ASN1Encoder.SEQUENCE_TAG) {
			IssuerAndSerialNumber value = (IssuerAndSerialNumber )ctx.getValue();
			result = SignerIdentifier.ofIssuerAndSerialNumber(value);
		} else {
			// Any other tag is expected to be [0]; the assertion fails otherwise.
			Asserts.check(ctx.getTag().equals(ASN1Tag.contextSpecific(0L)));
			Asn1OctetString value = (Asn1OctetString )ctx.getValue();
			result = SignerIdentifier.ofSubjectKeyIdentifier(value);
		}
		return result;
	}
}
