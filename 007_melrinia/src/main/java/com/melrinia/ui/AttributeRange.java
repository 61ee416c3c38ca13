package com.melrinia.ui;

import java.text.AttributedCharacterIterator;

/**
 * One text attribute over the characters [start, end) of HtmlAttributedText's plain text.
 */
class AttributeRange {
	private final AttributedCharacterIterator.Attribute attribute;
	private final Object value;
	private final int start;
	private int end;

	AttributeRange(AttributedCharacterIterator.Attribute attribute, Object value, int start) {
		this.attribute = attribute;
		this.value = value;
		this.start = start;
		this.end = start;
	}

	public AttributedCharacterIterator.Attribute getAttribute() {
		return attribute;
	}

	public Object getValue() {
		return value;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	void setEnd(int end) {
		this.end = end;
	}
}
