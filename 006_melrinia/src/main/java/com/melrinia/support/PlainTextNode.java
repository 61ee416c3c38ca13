package com.melrinia.support;

/**
 *  Не использует в представлении теги в соответствии с тегом в структуре документа
 */
public class PlainTextNode extends TextNode {

	public PlainTextNode(Owner owner, String text, Location location) {
		super(owner, text, location);
	}

	/**
	 * Empty prefix and suffix write the text without surrounding tags.
	 */
	@Override
	void appendPrefix(Appendable xml, int indent, Formatting formatting) {}

	@Override
	void appendSuffix(Appendable xml, int indent, Formatting formatting) {}

}
