/*
 * Abstract base for extensions whose value is a sequence of access descriptions. It owns that
 * sequence and all editing, equality and hashing, while subclasses supply the identifier and
 * getExtension. A subclass either passes its identifier to the decoding constructor, which parses
 * the extension bytes with the shared template, or starts with one description. Its getExtension
 * then reads the protected descriptions field directly.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;

public abstract class InfoAccess extends ExtensionBase {

	private static final TagTypeMap template = 
		ASN1Sequence.newParser(AccessDescription.TEMPLATE);

	/**
	 * Protected so subclasses can encode it in getExtension; only the constructors here assign it.
	 */
	protected ASN1Sequence descriptions;

	protected InfoAccess(Extension extension, PolicyOid OID) 
		throws DecodingException {
		super(extension, InfoAccess.class, OID);
		descriptions = ASN1Sequence.decode(template, 
				extension.getExtnValueBytes());
	}

	protected InfoAccess(AccessDescription initial) {
		super(InfoAccess.class);
		debug("initial = " + initial);
		PKIXUtils.verifyNotNull(initial);
		descriptions = new ASN1Sequence();
		descriptions.add(initial);
	}
	
	public void addDescription(AccessDescription element) {
		debug("element = " + element);
		PKIXUtils.verifyNotNull(element);
		descriptions.add(element);
	}
	
	public AccessDescription getDescription(int index) {
		debug("INDEX = " + index);
		return (AccessDescription)descriptions.get(index);
	}
	
	public void setDescription(AccessDescription element, int index) {
		debug("element = " + element + ", index = " + index);
		PKIXUtils.verifyNotNull(element);
		descriptions.set(element, index);
	}
	
	public void removeDescription(int index) {
		debug("INDEX = " + index);
		// Rejects removing the last description, so an instance built from one description always
		// keeps at least one; with two entries, removeDescription(1) leaves one.
		if (descriptions.size() == 1)
			throw new IllegalStateException(
					"Sequence must contain at leasn 1 element");
		descriptions.remove(index);
	}
	
	public int size() {
		return descriptions.size();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((descriptions == null) ? 0 : descriptions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes are compared with getClass, two different subclasses holding equal
		// sequences are not equal.
		if (getClass() != obj.getClass())
			return false;
		InfoAccess other = (InfoAccess) obj;
		if (descriptions == null) {
			if (other.descriptions != null)
				return false;
		} else if (!descriptions.equals(other.descriptions))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "InfoAccess [sequence=" + descriptions + "]";
	}
	
}
