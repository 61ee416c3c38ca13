/*
 * Base class for extensions whose value is a GeneralNames list, kept in the protected names field
 * that subclasses fill and encode. Its constructors either wrap a given list, start a new list
 * from one GeneralName, or pass an Extension up to ExtensionBase and leave names for the subclass
 * to assign. The add, get, remove and count methods all work on names directly, so names must be
 * set before any of them is called.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;

public abstract class AlternativeName extends ExtensionBase {

	protected GeneralNames names;

	/**
	 * Does not decode names; SubjectAltName assigns it right after this call returns.
	 */
	public AlternativeName(Extension ext, PolicyOid oid) {
		super(ext, AlternativeName.class, oid);
	}

	public AlternativeName() {
		super(AlternativeName.class);
	}

	protected AlternativeName(GeneralNames names) {
		super(AlternativeName.class);

		debug("names = " + names);

		PKIXUtils.verifyNotNull(names);
		this.names = names;
	}

	protected AlternativeName(GeneralName initial) {
		super(AlternativeName.class);

		debug("initial = " + initial);

		PKIXUtils.verifyNotNull(initial);
		this.names = new GeneralNames(initial);
	}

	/**
	 * Only the null check runs here, and names stays null.
	 */
	protected AlternativeName(Extension ext) {
		super(AlternativeName.class);

		debug("ext = " + ext);

		PKIXUtils.verifyNotNull(ext);
	}

	public void addName(GeneralName name) {
		debug("name = " + name);

		PKIXUtils.verifyNotNull(name);
		this.names.add(name);
	}

	public GeneralName getName(int index) {
		debug("INDEX = " + index);

		return (GeneralName) this.names.get(index);
	}

	public void removeName(int index) {
		debug("INDEX = " + index);

		this.names.removeElementAt(index);
	}

	/**
	 * Returns the held list itself, so changes made through it show up in this extension.
	 */
	public GeneralNames getNames() {
		return this.names;
	}

	public int getNameCount() {
		return this.names.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.names == null) ? 0 : this.names.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requiring the exact same class means two different subclasses never compare equal, even
		// when their names match.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		AlternativeName other = (AlternativeName) obj;
		if (this.names == null) {
			if (other.names != null) {
				return false;
			}
		} else if (!this.names.equals(other.names)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AlternativeName [names=" + this.names + "]";
	}
}
