/*
 * Decodes a SEQUENCE of a required PolicyOid and two optional members into a SignaturePolicyId. It
 * calls the schema directly and checks the element count. On any failure it adds a context label
 * to a DecodingException and then rethrows the same throwable object.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class SignaturePolicyIdParser extends BaseDecoder {

	public SignaturePolicyIdParser() {
		schema.add(PolicyOid.DECODER);
		schema.addOptional(ESSCertIDv2.DECODER);
		schema.addOptional(SigPolicyQualifierInfos.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		try {
			ASN1Sequence seq = (ASN1Sequence)schema.decode(tag, input);
			// The count is checked against all three schema entries, the optional ones included,
			// so each entry must take up a slot.
			Asn1Assert.assertTrue(seq.size() == 3);
			SignaturePolicyId value = new SignaturePolicyId((PolicyOid)seq.get(0));
			value.setSigPolicyHash((ESSCertIDv2)seq.get(1));
			value.setPolicyQualifiers((SigPolicyQualifierInfos)seq.get(2));
			return value;
		} catch (Throwable thrown) {
			if (thrown instanceof DecodingException)
				((DecodingException) thrown).addContext("SignaturePolicyId()");
			// The throw keyword tells the compiler that this path ends, because rethrow itself
			// never returns normally.
			throw rethrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so the cast is not checked at run
		// time and the original throwable, checked or not, propagates unchanged.
		throw (T) thrown;
	}

}
