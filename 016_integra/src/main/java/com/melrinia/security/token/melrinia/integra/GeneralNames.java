/*
 * Wraps a SEQUENCE OF GeneralName whose elements are decoded one by one with GeneralName.DECODER,
 * and offers parse for raw bytes.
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

/**
 * 
 * GeneralNames	::= SEQUENCE OF GeneralName
 *
 */
public class GeneralNames extends Asn1SequenceOf {
	
	GeneralNames(ASN1Sequence sequence) {
		super(sequence, GeneralNames.class);
	}
	

	public String toString() {
		return "GeneralNames [sequence=" + sequence + "]";
	}


	public final static Decoder2 DECODER = new GeneralNamesDecoder();
	
	public static GeneralNames parse(byte[] data) throws IntegraException {
		try {
			return (GeneralNames) BerUtil.decode(DECODER, data);
		} catch (DecodingException ex) {
			// Decode failures surface as IntegraException with code 2, as in Certificate.parse,
			// and the original exception is passed along with it.
			throw new IntegraException(2, ex);
		}
	}
	
	final static class GeneralNamesDecoder extends Asn1SequenceOfCodec {

		public GeneralNamesDecoder() {
			super(GeneralName.DECODER);
		}
		
		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
			return new GeneralNames((ASN1Sequence) innerParser.decode(tag, in));
		} 
	} 
	
}
