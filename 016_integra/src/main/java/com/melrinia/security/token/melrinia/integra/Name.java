package com.melrinia.security.token.melrinia.integra;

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
	
	/**
	 * Adopts the decoded RDN sequence as is, without re-checking it.
	 */
	Name(Asn1Encoder rdns) {
		super(Name.class);
		debug("rdns = " + rdns);
		this.sequence = rdns;
	}
	
	public final X500Principal toX500Principal() {
		// X500Principal parses the DER bytes and throws IllegalArgumentException if it cannot
		// parse them.
		return new X500Principal(AnyValue.PARSER.encode(this));
	}
	
	@Override
	public String toString() {
		// Falls back to the raw RDN list only when encoding throws Asn1Exception.
		try {
			return new X500Principal(encodeToBytes()).toString();
		} catch (Asn1Exception ex) {
			return "Name [rdns=" + sequence + "]";
		}
	}
	
	public final static Asn1Codec DECODER = new NameDecoder();
	
	final static class NameDecoder extends Asn1SequenceOfCodec {

		public NameDecoder() {
			// Each element of the sequence is parsed as an RDN.
			super(RDN.codec);
		}
		
		@Override
		public final Asn1Value decode(Asn1Tag r, InputStream in) throws Asn1Exception, IOException {
			Asn1Encoder encoder = (Asn1Encoder) innerParser.parse(r, in);
			return new Name(encoder);
		} 
	}
	
}
