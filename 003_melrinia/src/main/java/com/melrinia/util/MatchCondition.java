package com.melrinia.util;

/**
 * Condition that passes a column's value to a caller-supplied IMatcher; only operation code 8 is
 * accepted.
 */
final class MatchCondition extends Condition {
	private IMatcher matcher;
	private Column target;
	private boolean prepared = false;
	
	MatchCondition(Column col, int op) throws DocSyncException {
		if ((op != 8))
			throw new DocSyncException("Unsupported match operation: " + op);
		this.target = col;
	}

	@Override
	void setMatcher(ObjectQuery query, Object matcher) throws DocSyncException {
		if(matcher == null)
			throw new DocSyncException("Matcher can't be NULL");
		if(!(matcher instanceof IMatcher))
			throw new DocSyncException("Parameter must implement IMatcher interface");
		this.matcher = (IMatcher)matcher;
		// Evaluation must not happen before this point; checkPrepared enforces it.
		this.prepared = true;
	}

	@Override
	void checkPrepared() {
		if(!prepared)
			throw new ConditionStateException("IMatcher not prepared");
	}
	
	@Override
	boolean matches(DataNode root) {
		Object value = root.getPath(this.target);
		return matcher.matches(value);
	}
	@Override
	int getOperationCode() {
		return 2;
	}
	@Override
	void loadTarget(DataNode parent) {
		parent.putPath(this.target);
	}
	
	@Override
	public String toString() {
		return this.target + " match {"+ this.matcher +"}";
	}
}
