/*
 * Converts HTML parsed by HTMLEditorKit into an RTF fragment. Underline, bold, italic, superscript
 * and subscript tags become RTF control words that switch that formatting on and off. Text is
 * copied with RTF special characters escaped, and all other tags are dropped. getResult returns
 * everything gathered so far.
 */
package com.melrinia.ui;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class RtfParserCallback extends HTMLEditorKit.ParserCallback {
	private StringBuffer buffer = new StringBuffer();
	/**
	 * The owner of this callback
	 */
	final HtmlStripper owner;

	public RtfParserCallback(HtmlStripper owner) {
		this.owner = owner;
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int i) {
		if (tag == HTML.Tag.U) buffer.append("\\ul ");
		if (tag == HTML.Tag.B) buffer.append("\\b ");
		if (tag == HTML.Tag.I) buffer.append("\\i ");
		if (tag == HTML.Tag.SUP) buffer.append("\\super ");
		if (tag == HTML.Tag.SUB) buffer.append("\\sub ");
	}


	/**
	 * Simple tags such as line breaks produce no output.
	 */
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrSet, int i) {
	}

	public void handleEndTag(HTML.Tag tag, int i) {
		if (tag == HTML.Tag.U) buffer.append("\\ul0 ");
		if (tag == HTML.Tag.B) buffer.append("\\b0 ");
		if (tag == HTML.Tag.I) buffer.append("\\i0 ");
		// RTF uses one reset word for both superscript and subscript, so either end tag emits
		// \nosupersub.
		if (tag == HTML.Tag.SUP || tag == HTML.Tag.SUB) buffer.append("\\nosupersub ");
	}

	public void handleText(char[] chars, int i) {
		for (char c : chars) {
			// Backslash and braces are RTF syntax, so each gets a leading backslash; for example,
			// a{b becomes a\{b.
			if (c == '\\' || c == '{' || c == '}') buffer.append('\\');
			buffer.append(c);
		}
	}

	public String getResult() {
		return buffer.toString();
	}
}
