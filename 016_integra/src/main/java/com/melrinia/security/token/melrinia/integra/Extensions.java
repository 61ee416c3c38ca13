package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sequence of certificate extensions.
 */
public class Extensions extends Asn1SequenceOf {

	Extensions(Asn1Encoder sequence) {
		super(sequence, Extensions.class);
	}
	
	/**
	 * Linear scan in sequence order. If the OID appears twice the first match wins, and null is
	 * returned when nothing matches.
	 */
	public final Extension getExtension(AlgorithmOid oid) {
		debug("oid = " + oid);
		for(int i = 0; i < sequence.size(); i++) { 
			Extension extension = (Extension) getElement(i);
			if(extension.getExtnId().equals(oid)) {
				return extension;
			}
		}
		return null;
	}
	
	/**
	 * Decodes every extension in sequence order. A failure on any single one aborts the whole list
	 * with a DecodingException.
	 */
	public final List getExtensionList() throws DecodingException {
		List result = new ArrayList();
		for(int i = 0; i < sequence.size(); i++) { 
			result.add(((Extension) getElement(i)).getDecoded());
		}
		return result;
	}
	
	public String toString() {
		return "Extensions [sequence=" + sequence + "]";
	}

	public final static Asn1Codec DECODER = new ExtensionsDecoder();
	
	final static class ExtensionsDecoder extends Asn1SequenceOfCodec {

		public ExtensionsDecoder() {
			super(Extension.DECODER);
		}
		
		@Override
		public final Asn1Value decode(Asn1Tag r, InputStream in) throws Asn1Exception, IOException {
			return new Extensions((Asn1Encoder) innerParser.parse(r, in));
		} 
	} 
}
