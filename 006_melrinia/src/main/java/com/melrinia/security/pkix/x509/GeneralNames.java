/*
 * Ordered GeneralName collection that the public API keeps non-empty: the public constructor adds
 * one element, single removals are refused at size one, and clearing is always refused. Byte input
 * is decoded through the static TEMPLATE, and decoding failures are rethrown as PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractSequence;

/**
 * Ordered set of GeneralName
 * 
 *
 */
public class GeneralNames extends AbstractSequence {

	public GeneralNames(GeneralName initial) {
		super(GeneralNames.class);

		debug("initial = " + initial);

		addElement(initial);
	}

	@Override
	public void removeElementAt(int index) {

		debug("INDEX = " + index);

		// The size is checked before removal, so trying to remove the last element throws and
		// leaves the sequence unchanged.
		if (sequence.size() == 1) {
			throw new IllegalStateException("Must contain at least 1 element");
		}
		super.removeElementAt(index);
	}

	@Override
	public void removeAllElements() {
		throw new IllegalStateException("Must contain at least 1 element");
	}

	GeneralNames(ASN1Sequence collector) {
		super(collector, GeneralNames.class);
	}

	@Override
	public String toString() {
		return "GeneralNames [sequence=" + sequence + "]";
	}

	public static final Decoder2 TEMPLATE = new DirectoryNameDecoder();

	public static GeneralNames decode(byte[] encoded) throws PKIXException {
		try {
			return (GeneralNames) BerUtil.decode(TEMPLATE, encoded);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

}
