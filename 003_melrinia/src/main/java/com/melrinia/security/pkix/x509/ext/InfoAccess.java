/*
 * Abstract base for extensions whose value is a sequence of AccessDescription entries held in an
 * ASN1Sequence. A subclass either starts the sequence with one description or decodes it from an
 * Extension, using a parser that reads each element with AccessDescription.DECODER. The add, get,
 * set and remove methods then edit that one shared sequence, and equality and hashing depend on it
 * alone.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;

public abstract class InfoAccess extends AbstractExtension {

	protected ASN1Sequence sequence;

	/**
	 * Built once for the class and shared by every decoding constructor.
	 */
	private static final SequenceParser sequenceType = ASN1Sequence
			.newParser(com.melrinia.security.pkix.x509.AccessDescription.DECODER);

	protected InfoAccess(AccessDescription description) {
		super(InfoAccess.class);

		this.debug("initial = " + description);

		PKIXUtils.verifyNotNull(description);

		this.sequence = new ASN1Sequence();
		this.sequence.add(description);
	}

	protected InfoAccess(Extension ext, PolicyOid oid) throws DecodingException {
		super(ext, InfoAccess.class, oid);
		this.sequence = ASN1Sequence.decode(sequenceType, ext.getExtnValueBytes());
	}

	public void addElement(AccessDescription description) {
		this.debug("element = " + description);

		PKIXUtils.verifyNotNull(description);

		this.sequence.add(description);
	}

	public AccessDescription getElement(int index) {
		this.debug("INDEX = " + index);

		// The cast relies on the sequence holding only AccessDescription elements, as added here
		// or produced by the parser above.
		return (AccessDescription) this.sequence.get(index);
	}

	public void setElement(AccessDescription description, int index) {
		this.debug("element = " + description + ", index = " + index);

		PKIXUtils.verifyNotNull(description);
		this.sequence.set(description, index);
	}

	public void removeElement(int index) {
		this.debug("INDEX = " + index);
		// Any removal is refused while a single element remains, whatever the index, so this
		// method can never empty the sequence. With three elements, two removals succeed and a
		// third throws.
		if (this.sequence.size() == 1) {
			throw new IllegalStateException("Sequence must contain at leasn 1 element");
		}
		this.sequence.removeAt(index);
	}

	public int size() {
		return this.sequence.size();
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (this.sequence == null ? 0 : this.sequence.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		InfoAccess other = (InfoAccess) obj;
		if (this.sequence == null) {
			if (other.sequence != null)
				return false;
		} else if (!this.sequence.equals(other.sequence))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "InfoAccess [sequence=" + this.sequence + "]";
	}
}
