/*
 * Reads a sequence of an optional NoticeReference followed by an optional NameChoice and returns
 * it as a CertificateIdentifier.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.NoticeReference;
import com.melrinia.security.pkix.x509.NameChoice;

import java.io.InputStream;

final class CertificateRefDecoder extends AbstractPrimitiveDecoder {
	
	public CertificateRefDecoder() {
		builder.addOptional(NoticeReference.DECODER);
	    builder.addOptional(NameChoice.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) {
    ASN1Sequence val = decodeSequence(tag, stream);
    CertificateIdentifier identifier = new CertificateIdentifier();
    // The indexes follow the order of the decoders registered in the constructor, so reordering
    // them there means changing these casts too.
    identifier.setCertificate((NoticeReference) val.get(0));
    identifier.setIssuerSerial((NameChoice) val.get(1));
    return identifier;
	}

}
