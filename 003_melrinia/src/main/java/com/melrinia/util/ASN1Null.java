/*
 * Represents the ASN.1 NULL value under universal tag 5 with a primitive tag class. encode writes
 * a header with zero content length, decode goes through BerUtil with the shared DECODER, and
 * equals compares tags only, so any two instances are equal.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

public class ASN1Null extends EncodableBase {
	public static final Asn1Tag TAG = 
		new Asn1Tag(Asn1TagClass.UNIVERSAL, 5L);
	public static final TagClass TAG_CLASS = TagClass.PRIMITIVE;


	public final static Decoder2 DECODER = new NullAlgorithmCodec();
	
	public ASN1Null() {
	}

	public Asn1Tag getTag() {
		return TAG;
	}
	public void 
	encode(Asn1Tag tag, OutputStream out) throws IOException {
		// The length is 0L because NULL carries no content octets. The tag passed in is used as
		// given, not TAG.
		Asn1Object o = new Asn1Object(tag, TAG_CLASS, 0L);
		o.encodeTo(out);
	}

	public static ASN1Null create() {
		return new ASN1Null();
	}
	public static ASN1Null decode(byte[] data) throws DecodingException {
		return (ASN1Null) BerUtil.decode(DECODER, data);
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof ASN1Null)) return false;
		ASN1Null other = (ASN1Null) o;
		return getTag().equals(other.getTag());
	}
}
