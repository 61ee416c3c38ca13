/*
 * setArgument must supply a Predicate before prepare is called, otherwise prepare throws. matches
 * reads the value at the target path from the root node and returns the predicate's verdict. apply
 * makes sure the target path exists under a parent node.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

/**
 * Condition that passes a column's value to a caller-supplied Predicate; only operation code 8 is
 * accepted.
 */
final class MatchCondition extends Condition {
	private Predicate matcher;
	private FieldPath target;
	/**
	 * Only a successful setArgument sets this flag, so a null or non-Predicate argument leaves it
	 * false.
	 */
	private boolean prepared = false;
	
	MatchCondition(FieldPath col, int op) throws DocSyncException {
		if ((op != 8))
			throw new DocSyncException("Unsupported match operation: " + op);
		this.target = col;
	}

	@Override
	void setArgument(ObjectQuery query, Object matcher) throws DocSyncException {
		if(matcher == null)
			throw new DocSyncException("Matcher can't be NULL");
		if(!(matcher instanceof Predicate))
			throw new DocSyncException("Parameter must implement Predicate interface");
		this.matcher = (Predicate)matcher;
		this.prepared = true;
	}

	@Override
	void prepare() {
		if(!prepared)
			throw new ChainedException2("Predicate not prepared");
	}
	
	@Override
	boolean matches(DataNode root) {
		Object value = root.getPath(this.target);
		return matcher.matches(value);
	}
	@Override
	int precedence() {
		return 2;
	}
	@Override
	void apply(DataNode parent) {
		parent.putPath(this.target);
	}
	
	@Override
	public String toString() {
		return this.target + " match {"+ this.matcher +"}";
	}
}
