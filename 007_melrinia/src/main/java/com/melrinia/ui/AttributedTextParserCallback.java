package com.melrinia.ui;

import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Keeps the text of the HTML and turns its u, b, i, sup and sub tags into attribute ranges over
 * that text. Other tags are dropped, but their text is kept.
 */
class AttributedTextParserCallback extends HTMLEditorKit.ParserCallback {
	private StringBuffer buffer = new StringBuffer();
	private ArrayList<AttributeRange> ranges = new ArrayList<AttributeRange>();
	private Map<HTML.Tag, AttributeRange> open = new HashMap<HTML.Tag, AttributeRange>();
	/**
	 * The owner of this callback
	 */
	final HtmlAttributedText owner;

	public AttributedTextParserCallback(HtmlAttributedText owner) {
		this.owner = owner;
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int i) {
		if (tag == HTML.Tag.U) start(tag, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		if (tag == HTML.Tag.B) start(tag, TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if (tag == HTML.Tag.I) start(tag, TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		if (tag == HTML.Tag.SUP) start(tag, TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
		if (tag == HTML.Tag.SUB) start(tag, TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
	}

	public void handleEndTag(HTML.Tag tag, int i) {
		AttributeRange range = open.remove(tag);
		if (range != null) range.setEnd(buffer.length());
	}

	public void handleText(char[] chars, int i) {
		buffer.append(chars);
	}

	private void start(HTML.Tag tag, TextAttribute attribute, Object value) {
		AttributeRange range = new AttributeRange(attribute, value, buffer.length());
		ranges.add(range);
		open.put(tag, range);
	}

	public String getText() {
		return buffer.toString();
	}

	/**
	 * A range whose tag is never closed stays empty.
	 */
	public ArrayList<AttributeRange> getRanges() {
		return ranges;
	}
}
