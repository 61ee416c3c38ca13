package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.support.Asserts;
import lombok.SneakyThrows;

import java.io.InputStream;

final class SignaturePolicyQualifierInfoDecoder extends AbstractPrimitiveDecoder {
	public SignaturePolicyQualifierInfoDecoder() {
		builder.add(ASN1ObjectIdentifier.TEMPLATE);	
		builder.add(ASN1Any.DECODER);
	}
	
	@Override
	@SneakyThrows
	public final ASN1Parameters decode(ASN1Tag tag, InputStream str) {
		try {
			// makes the catch below legal for the compiler
			if (false) {
				throw (ASN1Exception) null;
			}
			ASN1Encoder seq = decodeSequence(tag, str);
			// Exactly two elements are expected: the OID, then one value of any type.
			Asserts.check(seq.size() == 2);
			return new SigPolicyQualifier((ASN1ObjectIdentifier) seq.get(0), seq.get(1));
		} catch (ASN1Exception ex) {
			// The context is added before rethrowing, so the decoding error shows which structure
			// failed.
			ex.addContext("SignaturePolicyQualifierInfo()");
			throw ex;
		}
	}

}
