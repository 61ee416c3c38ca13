/*
 * Declares the abstract contract for record writers, which store values keyed by an ObjectQuery,
 * accept and add ConditionVisitor entries, report a size and open; it also provides three mode
 * constants and a date format.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import java.text.SimpleDateFormat;

abstract class AbstractRecordWriter {
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

	static final int MODE_READ = 0;

	static final int MODE_WRITE = 1;

	static final int MODE_APPEND = 2;

	abstract void storeValue(ObjectQuery query, Object value) throws ChainedException;

	abstract boolean isAccepted(ConditionVisitor visitor);

	abstract int size();

	abstract void open() throws ChainedException;

	abstract void add(ConditionVisitor visitor);
}
