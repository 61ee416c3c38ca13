/*
 * Binds a variable to one key of a Hashtable it is given: reading or evaluating returns the
 * table's current entry, and setting stores the first parameter under that key.
 */
package com.melrinia.util;

import java.util.Hashtable;
import java.util.Vector;

class HashtableVariable extends AbstractFunction {
	private Object key;

	private Hashtable table;

	public HashtableVariable(Object key, Hashtable table) {
		this.key = key;
		this.table = table;
	}

	@Override
	protected Object evaluate(LispInterpreter interp, Vector vparams, ScopedContext sc) {
		return getValue(vparams, sc);
	}

	@Override
	public Object getValue(Vector vparams, ScopedContext sc) {
		return table.get(key);
	}

	@Override
	public void setValue(Vector vparams, ScopedContext sc) {
		table.put(key,vparams.elementAt(0));
	}
}
