/*
 * Decodes a value through a delegate built from SigPolicyQualifier.TEMPLATE and wraps the result
 * in a SigPolicyQualifierInfos.
 */
package com.melrinia.security.pkix.esf;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class AnyQualifierDecoder extends AbstractWrappedDecoder {
	
	public AnyQualifierDecoder() {	
		super(SigPolicyQualifier.TEMPLATE);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
	    // The cast throws ClassCastException if the delegate returns anything other than an
	    // ASN1Sequence.
	    ASN1Sequence seq = (ASN1Sequence) delegate.decode(tag, stream);
	    return new SigPolicyQualifierInfos(seq);
	}

}
