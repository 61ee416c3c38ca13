/*
 * Holds a named entry (key, alias, label, string value, index, priority) together with a bound
 * element object. bindFirst stores the first element of a vector, and resolve returns that stored
 * element. resolveFinal keeps resolving while the result is itself a chain, and equals compares
 * the final objects of two chains.
 */
package com.melrinia.support;

import com.melrinia.util.InterpreterException;
import com.melrinia.util.ScopedContext;

import java.math.BigDecimal;
import java.util.Vector;

public class ValueChain {

	protected String key;
	protected String alias;
	protected String value;
	protected Object element;
	protected int index;
	protected int priority;
	protected String label;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// A null argument is ignored, so the previous value stays; non-null strings are interned.
		if (value != null) {
			this.value = value.intern();
		}
	}

	public String getKey() {
		return key;
	}

	public String getAlias() {
		return alias;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setAlias(String alias) {
		if (alias != null) {
			this.alias = alias.intern();
		}
	}

	public void bindFirst(Vector collection, ScopedContext context) throws InterpreterException {
		// Vector.firstElement throws NoSuchElementException on an empty vector. Here the context
		// is unused and the element is kept for later resolve calls.
		element = collection.firstElement();
	}

	public Object resolve(Vector collection, ScopedContext context) throws InterpreterException {
		return element;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public Object resolveFinal(Vector collection, ScopedContext context) throws InterpreterException {
		Object result = resolve(collection, context);
		// Unwraps nested chains until a non-chain result appears; for example, A holding B holding
		// "x" yields "x".
		while (result instanceof ValueChain) {
			result = ((ValueChain) result).resolve(collection, context);
		}
		return result;
	}

	/**
	 * Сопоставляется не себя а 'одноимённые' объекты
	 *
	 * @return 'равенство' конечных объектов цепочек. null равен null
	 */
	public boolean equals(Object obj, ScopedContext context) throws InterpreterException {
		if (!(obj instanceof ValueChain)) {
			return false;
		}
		// Both sides are resolved with a null collection.
		Object otherFinal = ((ValueChain) obj).resolveFinal(null, context);
		Object ownFinal = resolveFinal(null, context);
		if (otherFinal == null) {
			return (ownFinal == null);
		} else if (otherFinal instanceof BigDecimal) {
			if (ownFinal instanceof BigDecimal) {
				// compareTo ignores scale, so 1.0 and 1.00 count as equal, unlike
				// BigDecimal.equals.
				return (0 == ((BigDecimal) otherFinal).compareTo((BigDecimal) ownFinal));
			} else {
				return false;
			}
		}
		return (otherFinal.equals(ownFinal));
	}

	@Override
	public Object clone() {
		// Only key and alias are carried over; value, element, index, priority and label keep
		// their defaults.
		ValueChain copy = new ValueChain();
		copy.key = (key == null) ? null : new String(key).intern();
		copy.alias = (alias == null) ? null : new String(alias).intern();
		return copy;
	}

	public void setLabel(String label) {
		if (label != null) {
			this.label = label.intern();
		}
	}

	public String getLabel() {
		return label;
	}

}
