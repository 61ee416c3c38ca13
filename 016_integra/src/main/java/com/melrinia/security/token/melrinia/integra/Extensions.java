/*
 * Wraps a decoded SEQUENCE OF Extension and offers lookup by OID and bulk conversion to typed
 * extensions through Extension.getDecoded. The decoder reads each element with Extension.DECODER
 * and wraps the resulting sequence.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sequence of certificate extensions.
 */
public class Extensions extends Asn1SequenceOf {

	Extensions(ASN1Sequence sequence) {
		super(sequence, Extensions.class);
	}
	
	public final Extension getExtension(PolicyOid oid) {
		debug("oid = " + oid);
		// Linear scan: with duplicate OIDs the first in sequence order is returned, and null means
		// no element matched.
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
	 * with a com.melrinia.security.token.melrinia.integra.DecodingException.
	 */
	public final List getExtensionList() throws com.melrinia.security.token.melrinia.integra.DecodingException {
		List result = new ArrayList();
		// The result keeps sequence order and has one entry per element.
		for(int i = 0; i < sequence.size(); i++) { 
			result.add(((Extension) getElement(i)).getDecoded());
		}
		return result;
	}
	
	public String toString() {
		return "Extensions [sequence=" + sequence + "]";
	}

	public final static Decoder2 DECODER = new ExtensionsDecoder();
	
	final static class ExtensionsDecoder extends Asn1SequenceOfCodec {

		public ExtensionsDecoder() {
			super(Extension.DECODER);
		}
		
		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
			return new Extensions((ASN1Sequence) innerParser.decode(tag, in));
		} 
	} 
}
