package com.melrinia.util;

/**
 * Selector that matches an element against the immediate parent of another
 * element using the supplied delegate.
 */
class ImmediateParentSelector extends WrapperBase {

	/**
	 * Creates a new immediate parent selector.
	 * 
	 * @param newdelegate
	 *            the delegate to match the parent elements of the element S
	 */
	public ImmediateParentSelector(ItemComparator newdelegate) {
		this.delegate = newdelegate;
	}

	/**
	 * Returns <b>true</b> if the element <b>S</b> has a parent and the
	 * delegate matches the element <b>E</b> against that parent.
	 * 
	 * @param elem
	 *            the element <b>E</b>
	 * @param child
	 *            the element <b>S</b>
	 * @return <b>true</b> if matches.
	 */
	@Override
	public boolean matches(Element2 elem, Element2 child) {
		// An element never matches itself, even when the delegate would accept it.
		if (elem == child)
			return false;

		// Only the direct parent is tested, so a child without a parent never matches.
		Element2 lastPath = child.getParent();
		return lastPath != null && delegate.compare(elem, lastPath);
	}

	/**
	 * Returns the descriptive name such as
	 * "<code>:ImmediateParent</code>" followed by the delegate.
	 */
	@Override
	public String toString() {
		// The delegate's own toString is appended directly after the prefix.
		return String.format(":ImmediateParent%s", delegate);
	}
}
