package com.melrinia.ui;

import java.text.Format;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter that enforces a maximum length, optional single line input
 * and, if a format is given, that the whole text parses with it
 */
public final class FormattedDocumentFilter extends DocumentFilter {

	@Override
	public void insertString(FilterBypass filter, int offset, String string, AttributeSet attribs) throws BadLocationException
	{
		// Line breaks are flattened before the length check, so a tab counts as five characters
		// toward maxLength.
		if (singleLine) {
			// Ignore input made only of line breaks
			if (string.matches("(" + CRLF + ")+"))
				return;
			// Replace line breaks with a space and tabs with 5 spaces
			string = flattenWhitespace(string);
		}
		if (maxLength > 0) {
			// An insertion that would exceed the limit is dropped whole, not cut down.
			if (filter.getDocument().getLength() + string.length() > maxLength)
				return;
		}

		// Handle format check for new document string

		// Make a string
		StringBuffer newText = new StringBuffer(filter.getDocument().getText(0, filter.getDocument().getLength()));
		// Insert a string string at a specified offset
		newText.insert(offset, string);
		// The whole resulting text must parse; a parser that stops early leaves the index short
		// and the edit is rejected.
		ParsePosition pos = new ParsePosition(0);

		if(format != null) {
			// Parse the resulting text till the end of the string
			format.parseObject(newText.toString(), pos);

			// If the whole text was parsed, insert a string
			if (pos.getIndex() == newText.length()) {
				filter.insertString(offset, string, attribs);
			}
		} else
			filter.insertString(offset, string, attribs);
	}

	@Override
	public void replace(FilterBypass filter, int offset, int length, String string, AttributeSet attribs) throws BadLocationException
	{
		if (string == null)
			string = "";
		// Prevent line breaks in single line edits
		if (singleLine) {
			if (string.matches("(" + CRLF + ")+"))
				return;
			string = flattenWhitespace(string);
		}

		// If resulting text would be larger than max length, don't replace
		if (maxLength > 0) {
			// The length of the replaced range is taken off first, so replacing 3 characters with
			// 5 in a 10-character text is checked as 12.
			if ((filter.getDocument().getLength() + string.length() - length) > maxLength)
				return;
		}

		// Make a string
		StringBuffer newText = new StringBuffer(filter.getDocument().getText(0, filter.getDocument().getLength()));
		// Replace the given range with the string
		newText.replace(offset, offset + length, string);
		// Same full-parse rule as insertString; an edit that gives a partial parse is discarded
		// silently.
		ParsePosition pos = new ParsePosition(0);

		if(format != null) {
			// Parse the resulting text till the end of the string
			format.parseObject(newText.toString(), pos);

			// If the whole text was parsed, replace
			if (pos.getIndex() == newText.length()) {
				filter.replace(offset, length, string, attribs);
			}
		} else
			filter.replace(offset, length, string, attribs);
	}

	private String flattenWhitespace(String value)
	{
		value = value.replaceAll("(" + CRLF + ")+", " ");
		value = value.replaceAll("\t", "     ");
		return value;
	}

	private int maxLength;
	private boolean singleLine;
	private Format format;
	/**
	 * A regex alternative: "\r\n" counts as one run and becomes a single space.
	 */
	private static final String CRLF = "\n|\r";

	public FormattedDocumentFilter(int maxLength, boolean singleLine, Format format)
	{
		this.maxLength = maxLength;
		this.singleLine = singleLine;
		this.format = format;
		// A CharFilterFormat supplies its own limit, which overrides the maxLength argument.
		if(format instanceof CharFilterFormat)
			this.maxLength = ((CharFilterFormat)format).getMaxLength();
	}
}
