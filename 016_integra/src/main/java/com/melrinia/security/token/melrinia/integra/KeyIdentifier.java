package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Key identifier held as an octet string.
 */
public class KeyIdentifier extends Asn1ExtensionValue {
     
    private final DerOctets identifier;
     
	/**
	 * The default type is OCTET STRING, so the identifier is written as a plain octet string
	 * unless a tag is passed to encode().
	 */
	private static Asn1Tag TYPE = DerOctets.TYPE;
	
	public KeyIdentifier(DerOctets identifier) {
		LOG.debug("identifier = " + identifier);
		this.identifier = identifier;
	}
	
	@Override
	public final void encode(Asn1Tag r, OutputStream stream) throws IOException {
		// The caller's tag is forwarded, so an implicit tag chosen by the caller replaces OCTET
		// STRING.
		identifier.encode(r, stream);
	}
	
	@Override
	public final Asn1Tag getEncodingType() {
		return TYPE;
	}
	
	public String toString() {
		return "KeyIdentifier [identifier=" + identifier + "]";
	}
	private static final Logger2 LOG = LoggerProvider.createLogger(KeyIdentifier.class);
}
