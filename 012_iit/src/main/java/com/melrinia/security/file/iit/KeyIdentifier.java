package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * KeyIdentifier ::= OCTET STRING, as the subject and authority key identifier extensions carry it.
 */
public final class KeyIdentifier extends ASN1Structure {
    private final ByteString identifier;

    public KeyIdentifier(final ByteString identifier) {
        this.identifier = identifier;
    }

    private byte[] getBytes() {
        return identifier.getContent();
    }

    @Override
    public TypeTag tag() {
        return ByteString.tag;
    }

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        identifier.encode(type, out);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof KeyIdentifier && identifier.equals(((KeyIdentifier) other).identifier);
    }

    @Override
    public String toString() {
        return "KeyIdentifier [identifier=" + HashUtils.toHex(getBytes()) + "]";
    }
}
