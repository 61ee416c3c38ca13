package com.melrinia.util;

/**
 * Token that collects text and attribute name/value pairs.
 */
abstract class TokenBuilder extends Token  {

	/**
	 * Text data, may be appended in several parts.
	 */
	protected String text;

	/**
	 * Name of the attribute being assembled.
	 */
	private String tagName;

	/**
	 * Text buffer for storing parts of values if they are fed one by one.
	 */
	private StringBuilder buffer = new StringBuilder();
	
	/**
	 * If a value was fed as a single call (rather than several pieces) we 
	 * will keep it here to avoid using the StringBuilder.
	 */
	private String pendingValue;
	
	/**
	 * A flag indicating an empty attribute value.
	 */
	private boolean valueEmpty = false;
	
	/**
	 * Flag indicating attribute has a value.
	 */
	private boolean valueTouched = false;
	
	/**
	 * This is set to true for "<tag ... />"
	 */
	boolean selfClosing = false;

	/**
	 * Where the processed attribute pairs are stored.
	 */
	AttributeStore sink;
	
	TokenBuilder() {}

	/**
	 * Every field is reset so the same object can start a new token. copy returns this cleared
	 * instance, not a new one.
	 */
	TokenBuilder clearState() {
		text = null;
		tagName = null;
		reset(buffer);
		pendingValue = null;
		valueEmpty = false;
		valueTouched = false;
		selfClosing = false;
		sink = null;

		return this;
	}
	
	final void emitElement() {
		if (sink == null) {
			sink = new AttributeStore();
		}
		
		if (tagName != null) {
			Attribute2 attribute;
			// A touched value wins, then an explicit empty value, then a name with no value. Only
			// per-attribute state is reset afterwards; text and selfClosing remain.
			if (valueTouched) {
				attribute = new Attribute2(tagName, buffer.length() > 0 
						? buffer.toString() : pendingValue);
			} else if (valueEmpty) {
				attribute = new Attribute2(tagName, "");
			} else {
				attribute = new FixedValueString(tagName);
			}
			sink.put(attribute);
		}
		
		tagName = null;
		valueEmpty = false;
		valueTouched = false;
		reset(buffer);
		pendingValue = null;
	}
	
	/**
	 * Adds the pending attribute to the store if a name is set.
	 */
	final void flushPending() {
		if (tagName != null) {
			emitElement();
		}
	}

	final String getText() {
		Preconditions.checkState(text != null && text.length() != 0);
		return text;
	}
	
	final TokenBuilder setText(String text) {
		this.text = text;
		return this;
	}

	final boolean isSelfClosing() {
		return selfClosing;
	}
	
	final AttributeStore getSink() {
		return sink;
	}

	final void appendText(String s) {
		text = text == null ? s : text.concat(s);
	}

	final void appendTextChar(char ch) {
		appendText(String.valueOf(ch));
	}
	
	final void appendTagName(String name) {
		// Names may arrive in pieces and are concatenated.
		tagName = this.tagName == null ? name : this.tagName.concat(name);
	}

	final void appendTagNameChar(char ch) {
		appendTagName(String.valueOf(ch));
	}
	
	/**
	 * commitValue first moves any earlier single piece into buffer. A one-piece value therefore
	 * stays in pendingValue uncopied, and a second piece switches to the buffer.
	 */
	final void appendValue(String value) {
		commitValue();
		if (buffer.length() == 0) {
			pendingValue = value;
		} else {
			buffer.append(value);
		}
	}

	final void appendValueChar(char ch) {
		commitValue();
		buffer.append(ch);
	}

	final void appendValueChars(char[] charArray) {
		commitValue();
		buffer.append(charArray);
	}
	
	final void markEmptyValue() {
		valueEmpty = true;
	}

	private void commitValue() {
		valueTouched = true;
		if (pendingValue != null) {
			buffer.append(pendingValue);
			pendingValue = null;
		}
	}


	@Override
	Token copy() {
		return clearState();
	}
}
