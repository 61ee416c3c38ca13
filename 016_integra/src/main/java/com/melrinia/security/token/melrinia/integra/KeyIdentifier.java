/*
 * Key identifier whose encoding is that of the octet string it holds.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.OctetStringValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Key identifier held as an octet string.
 */
public class KeyIdentifier extends EncodableBase {
     
    private final OctetStringValue identifier;
     
	private static Asn1Tag TYPE = OctetStringValue.DEFAULT_TAG;
	
	public KeyIdentifier(OctetStringValue identifier) {
		LOG.debug("identifier = " + identifier);
		this.identifier = identifier;
	}
	
	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		// The caller's tag is passed through, so an implicit context tag replaces the OCTET STRING
		// tag in the output, while getTag still reports OCTET STRING.
		identifier.encode(tag, stream);
	}
	
	@Override
	public final Asn1Tag getTag() {
		return TYPE;
	}
	
	public String toString() {
		return "KeyIdentifier [identifier=" + identifier + "]";
	}
	private static final Logger2 LOG = LoggerProvider.createLogger(KeyIdentifier.class);
}
