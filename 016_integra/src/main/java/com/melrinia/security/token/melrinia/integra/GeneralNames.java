package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * GeneralNames	::= SEQUENCE OF GeneralName
 *
 */
public class GeneralNames extends Asn1SequenceOf {
	
	GeneralNames(Asn1Encoder sequence) {
		super(sequence, GeneralNames.class);
	}
	

	public String toString() {
		return "GeneralNames [sequence=" + sequence + "]";
	}


	public final static Asn1Codec DECODER = new GeneralNamesDecoder();
	
	/**
	 * Expects the encoding of a SEQUENCE OF GeneralName. Decode errors are rethrown as
	 * IntegraException with code 2.
	 */
	public static GeneralNames parse(byte[] data) throws IntegraException {
		try {
			return (GeneralNames) AnyValue.PARSER.decode(DECODER, data);
		} catch (Asn1Exception ex) {
			throw new IntegraException(2, ex);
		}
	}
	
	final static class GeneralNamesDecoder extends Asn1SequenceOfCodec {

		public GeneralNamesDecoder() {
			// Each element may be any of the nine GeneralName alternatives.
			super(GeneralName.DECODER);
		}
		
		@Override
		public final Asn1Value decode(Asn1Tag r, InputStream in) throws Asn1Exception, IOException {
			return new GeneralNames((Asn1Encoder) innerParser.parse(r, in));
		} 
	} 
	
}
