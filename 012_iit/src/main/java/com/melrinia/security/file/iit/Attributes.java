/*
 * Typed set of Attribute entries. The nested Reader has the superclass reader parse the set with
 * Attribute.reader, then wraps the untyped values so that EncryptedKeyInfo can read them by index.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;

public class Attributes extends AbstractAttributes {
	public static final TypeReader reader = new Reader();

	public Attributes() {
		super(Attributes.class);
	}

	Attributes(AttributeValues untyped) {
		super(untyped, Attributes.class);
	}

	@Override
	public String toString() {
		return "Attributes [set=" + set + "]";
	}

	static final class Reader extends AbstractAttributes.Reader {
		public Reader() {
			super(Attribute.reader);
		}

		@Override
		public Encodable decodeWithTag(TypeTag tag, InputStream in) throws IOException {
			// The tag given by the caller is passed on unchanged, so a context tag used by an
			// enclosing structure replaces the default one.
			AttributeValues untypedAttributes = (AttributeValues) setReader.decodeWithTag(tag, in);
			return new Attributes(untypedAttributes);
		}
	}
}
