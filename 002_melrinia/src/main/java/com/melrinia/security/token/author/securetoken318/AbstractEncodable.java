/*
 * Base for ASN.1 values that encode themselves to a stream: encode(stream) passes the subclass's
 * own tag into encode(tag, stream). Equality and the hash are both computed from the bytes
 * returned by Asn1Utils.getEncoded, so two objects are equal exactly when their encodings match.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.AnyAsn1Object.Asn1Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Abstract Encodable class.
 * 
 */
public abstract class AbstractEncodable extends LoggingObject implements Encodable {

	/**
	 * Constructor
	 * @param firstObj class
	 */
	protected AbstractEncodable(Class firstObj) {
		super(firstObj);
	}

	@Override
	public abstract Tag getTag();

	/**
	 * Encode to stream
	 * 
	 * @param stream outputstream
	 * @exception IOException IO error during encoding 
	 */
	@Override
	public final void encode(OutputStream stream) throws IOException {
		encode(getTag(), stream);
	}

	@Override
	public abstract void encode(Tag tag, OutputStream stream) 
			throws IOException;


	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Encodable)) {
			return false;
		}
		Encodable obj = (Encodable) object;
		byte[] one = Asn1Utils.getEncoded(this);
		byte[] two = Asn1Utils.getEncoded(obj);
		// Any Encodable can equal this one, even one of another class, if its encoded bytes match.
		return Arrays.equals(one, two);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(Asn1Utils.getEncoded(this));
		return result;
	}

}
