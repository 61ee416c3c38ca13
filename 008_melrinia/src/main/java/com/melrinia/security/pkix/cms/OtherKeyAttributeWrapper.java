package com.melrinia.security.pkix.cms;

import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.ElementList;

/**
 * A SEQUENCE-backed object; its elements are carried by ElementList rather than by named
 * fields.
 */
public class OtherKeyAttributeWrapper extends ElementList {

	public OtherKeyAttributeWrapper() {
		super(OtherKeyAttributeWrapper.class);
	}
	
	/**
	 * Package-private so that decoders here can wrap an already parsed ASN1Sequence.
	 */
	OtherKeyAttributeWrapper(ASN1Sequence value) {
		super(value, OtherKeyAttributeWrapper.class);
	}
	
	// static fields and methods

	public static final Decoder2 decoder = new OtherKeyAttributeDecoder();

	/**
	 * Wraps DecodingException in PKIXException code 2, like the other decode helpers.
	 */
	public static OtherKeyAttributeWrapper decode(final byte[] data)
			throws PKIXException {
		try {
			return (OtherKeyAttributeWrapper) BerUtil.decode(decoder, data);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}
}
