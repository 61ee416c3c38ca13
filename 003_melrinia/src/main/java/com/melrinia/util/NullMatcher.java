/*
 * Matcher that rejects every value: each predicate returns false except isFalse, which holds only
 * for null, and compareValues always reports the first value as smaller.
 */
package com.melrinia.util;

/**
 * No value matches this class.
 */
public final class NullMatcher implements ValueMatcher {
	@Override
	public boolean accepts(Object value) {
		return false;
	}

	@Override
	public boolean isEnd(Object value) {
		return false;
	}

	@Override
	public boolean isSet(Object value) {
		return false;
	}

	@Override
	public boolean isTrue(Object value) {
		return false;
	}

	@Override
	public boolean isFalse(Object value) {
		return value == null;
	}

	@Override
	public int compareValues(Object value1, Object value2) {
		return -1;
	}
}
