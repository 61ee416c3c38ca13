/*
 * Holds an X.509 name as a decoded SEQUENCE OF RDN and converts it to a JDK X500Principal by
 * re-encoding it; the decoder reads each element with RDN.codec.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.x500.X500Principal;

/**
 * 
 * An X.509 name is represented in ASN.1 this way:
 * Name ::= SEQUENCE OF RDN
 * 
 */
public class Name extends Asn1SequenceOf {

	public Name() {
		super(Name.class);
	}
	
	Name(ASN1Sequence rdns) {
		super(Name.class);
		debug("rdns = " + rdns);
		this.sequence = rdns;
	}
	
	public final X500Principal toX500Principal() {
		// X500Principal parses the encoded bytes and throws IllegalArgumentException on a
		// malformed encoding, which getIssuerDN and getSubjectDN in Certificate would pass on.
		return new X500Principal(BerUtil.getEncoded(this));
	}
	
	@Override
	public String toString() {
		// Falls back to the raw RDN list only when encoding throws DecodingException.
		try {
			// The fallback runs when X500Principal rejects the bytes with
			// IllegalArgumentException.
			return new X500Principal(encode()).toString();
		} catch (IllegalArgumentException ex) {
			return "Name [rdns=" + sequence + "]";
		}
	}
	
	public final static Decoder2 DECODER = new NameDecoder();
	
	final static class NameDecoder extends Asn1SequenceOfCodec {

		public NameDecoder() {
			super(RDN.codec);
		}
		
		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
			ASN1Sequence seq = (ASN1Sequence) innerParser.decode(tag, in);
			return new Name(seq);
		} 
	}
	
}
