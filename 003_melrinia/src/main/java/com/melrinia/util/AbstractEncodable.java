/*
 * Supplies encode, equals and hashCode for tagged encodable types by deriving all of them from the
 * BER encoding returned by BerUtil.getEncoded, so two objects are equal exactly when their
 * encodings match byte for byte.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Абстрактная реализация методов {@link TaggedEncodable}.
 */
public abstract class AbstractEncodable implements TaggedEncodable {
	@Override
	public byte[] encode() {
		return BerUtil.getEncoded(this);
	}

	@Override
	public void encode(final OutputStream out) throws IOException {
		encode(getTag(), out);
	}

	@Override
	public boolean equals(final Object obj) {
		if(!(obj instanceof  TaggedEncodable)){
			return false;
		}
		TaggedEncodable oth = (TaggedEncodable) obj;
		// The concrete class is ignored: any TaggedEncodable, even one not extending this class,
		// is equal when its encoding matches.
		return Arrays.equals(BerUtil.getEncoded(this), BerUtil.getEncoded(oth));
	}

	@Override
	public int hashCode() {
		final int prime  = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(BerUtil.getEncoded(this));
		return result;
	}

}
