/*
 * Abstract base for extensions that hold a list of general names in a GeneralNames collection,
 * which a subclass fills from one initial name or from a whole collection. Callers then grow, read
 * and shrink that list through addName, getName and removeName, all of which work on the one
 * shared names field. Equality and hashing depend on that list alone.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;

public abstract class AlternativeName extends AbstractExtension {

	/**
	 * Assigned only by the GeneralNames and GeneralName constructors; the list methods below
	 * dereference it directly, so they need an instance built through one of those two.
	 */
	protected GeneralNames names;

	public AlternativeName(Extension ext, PolicyOid oid) {
		super(ext, AlternativeName.class, oid);
	}

	public AlternativeName() {
		super(AlternativeName.class);
	}

	protected AlternativeName(GeneralNames names) {
		super(AlternativeName.class);

		this.debug("names = " + names);

		PKIXUtils.verifyNotNull(names);

		this.names = names;
	}

	/**
	 * Wraps the single name in a new GeneralNames, so the list starts with exactly one entry.
	 */
	protected AlternativeName(GeneralName initial) {
		super(AlternativeName.class);

		this.debug("initial = " + initial);

		PKIXUtils.verifyNotNull(initial);

		this.names = new GeneralNames(initial);
	}

	protected AlternativeName(Extension ext) {
		super(AlternativeName.class);

		this.debug("ext = " + ext);

		PKIXUtils.verifyNotNull(ext);
	}

	public void addName(GeneralName name) {
		this.debug("name = " + name);

		PKIXUtils.verifyNotNull(name);

		this.names.add(name);
	}

	public GeneralName getName(int index) {
		this.debug("INDEX = " + index);

		// The cast relies on the collection holding only GeneralName elements.
		return (GeneralName) this.names.get(index);
	}

	public void removeName(int index) {
		this.debug("INDEX = " + index);

		this.names.removeAt(index);
	}

	/**
	 * Returns the field itself, not a copy, so changes made through the result show up in this
	 * extension.
	 */
	public GeneralNames getNames() {
		return this.names;
	}

	public int size() {
		return this.names.size();
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// A null list contributes 0, so the hash is then 31 * 1 + 0 = 31.
		result = prime * result + (this.names == null ? 0 : this.names.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so two different subclasses holding equal lists are never equal.
		if (this.getClass() != obj.getClass())
			return false;
		AlternativeName other = (AlternativeName) obj;
		if (this.names == null) {
			if (other.names != null)
				return false;
		} else if (!this.names.equals(other.names))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AlternativeName [names=" + this.names + "]";
	}
}
