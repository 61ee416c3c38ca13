/*
 * Decodes an ASN.1 boolean by checking the header's tag and form, then reading one content byte:
 * zero gives false, any other value gives true.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

public class BooleanType implements Decoder2 {
	@Override
	public boolean matchesTag  (Asn1Tag tag) {
		return tag.equals (DerBoolean.TAG);
	}
	
	@Override
	public TaggedEncodable decode (InputStream encoded) 
	throws DecodingException, IOException {
		return decode (DerBoolean.TAG, encoded);
	}
	
	@Override
	public TaggedEncodable decode (Asn1Tag tag, InputStream encoded) 
	throws DecodingException, IOException {
		try {
        	new Asn1Object(encoded).checkTagAndForm(tag, DerBoolean.TAG_CLASS);
        	
			int b = encoded.read();
			
			// A stream that ends before the content byte fails here instead of yielding a value.
			if (b == -1) 
				throw new DecodingException(
					"End-of-file reached while decoding ASN1Boolean");
			
			if (b == 0)
				return new DerBoolean (false);
			else
				return new DerBoolean (true);
		} catch (DecodingException e) {
			// Adds ASN1Boolean context to decoding failures; IOException is not wrapped.
			throw new DecodingException (e, "ASN1Boolean");
		}	
	}
}
