package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractSequence;

/**
 * Ordered set of GeneralName
 * 
 *
 */
public class GeneralNames extends AbstractSequence {

	/**
	 * Starts with one name, because the set must never be empty.
	 */
	public GeneralNames(GeneralName initial) {
		super(GeneralNames.class);

		debug("initial = " + initial);

		addElement(initial);
	}

	@Override
	public void removeElementAt(int index) {

		debug("INDEX = " + index);

		// Removing the last remaining element is refused, so at least one name always stays.
		if (sequence.size() == 1) {
			throw new IllegalStateException("Must contain at least 1 element");
		}
		super.removeElementAt(index);
	}

	@Override
	public void removeAllElements() {
		// Clearing would leave the set empty, so it is always refused.
		throw new IllegalStateException("Must contain at least 1 element");
	}

	/**
	 * Used by the decoder; the count from decoded input is not checked here.
	 */
	GeneralNames(ASN1Encoder collector) {
		super(collector, GeneralNames.class);
	}

	@Override
	public String toString() {
		return "GeneralNames [sequence=" + sequence + "]";
	}

	public static final ASN1Decoder TEMPLATE = new DirectoryNameDecoder();

	public static GeneralNames decode(byte[] encoded) throws PKIXException {
		try {
			return (GeneralNames) ASN1Decoder2.decode(TEMPLATE, encoded);
		} catch (ASN1Exception e) {
			throw new PKIXException(2, e);
		}
	}

}
