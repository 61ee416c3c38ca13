package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1SetOf;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Both parts are optional: certificates under [0] and revocation entries under [1].
 */
final class CertificateSetDecoder extends AbstractPrimitiveDecoder {
	public CertificateSetDecoder() {
		builder.addOptional(ASN1Tag.contextSpecific(0L),
				ASN1SetOf.decoderFor(CertificateChoices.TEMPLATE));
		builder.addOptional(ASN1Tag.contextSpecific(1L),
				ASN1SetOf.decoderFor(RevocationInfoChoice.DECODER));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream encoded) {
		ASN1Encoder parsed = decodeSequence(tag, encoded);
		CertificateRevocationSet result = new CertificateRevocationSet();
		// Position 0 is the certificates and position 1 the revocation entries, in the order they
		// were added to the builder; when a part is missing its entry may be null.
		result.setCertificates((ASN1SetOf) parsed.get(0));
		result.setCrls((ASN1SetOf) parsed.get(1));
		return result;
	}
}
