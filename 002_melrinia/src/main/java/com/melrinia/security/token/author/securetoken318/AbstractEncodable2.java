/*
 * Gives encodable values equality and hashing based on their encoded bytes, and routes the
 * one-argument encode through encode(Tag, OutputStream) with getTag(), so subclasses implement
 * only those two methods.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.AnyAsn1Object.Asn1Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base class for encodable values; equality and hash code are based on the
 * encoded form.
 */
public abstract class AbstractEncodable2 implements Encodable {

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (!(obj instanceof Encodable))
			result = false;
		else {
			final Encodable that = (Encodable) obj;
			// Any Encodable with identical encoded bytes compares equal, even one of another
			// class.
			result = Arrays.equals(Asn1Utils.getEncoded(this), Asn1Utils
					.getEncoded(that));
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same encoding that equals compares, keeping the two consistent.
		return prime + Arrays.hashCode(Asn1Utils.getEncoded(this));
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		encode(getTag(), out);
	}
}
