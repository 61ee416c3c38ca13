/*
 * Filters edits to a Swing text document. In single-line mode it flattens line breaks, it applies
 * a length cap, and an optional Format must parse the whole resulting text. insertString and
 * replace run the same three checks, building the would-be text before handing the edit to the
 * bypass. Any edit that fails a check is dropped silently, with no exception.
 */
package com.melrinia.ui;

import java.text.Format;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public final class FormattedInputFilter extends DocumentFilter {
    private int maxLength;
    private boolean singleLine;
    private Format format;

    public FormattedInputFilter(int maxLength, boolean singleLine,
                                Format format) {
        this.maxLength = maxLength;
        this.singleLine = singleLine;
        this.format = format;
        // A CharMaskFormat's own maximum length replaces the one passed in.
        if (format instanceof CharMaskFormat) {
            this.maxLength = ((CharMaskFormat) format).getMaxLength();
        }// if
    }// FormattedInputFilter

    @Override
    public void insertString(FilterBypass fb, int offset, String string,
                             AttributeSet attr)
            throws BadLocationException {
        final String flattenString;
        if (singleLine) {
            // Input made only of CR and LF characters is discarded, while mixed input is flattened
            // instead; for example a, CR, LF, b, tab becomes a, one space, b and five spaces.
            if (string.matches("(\n|\r)+")) {
                return;
            }// if
            flattenString = flattenWhitespace(string);
        } else {
            flattenString = string;
        }// else
        // A maxLength of zero or less disables the cap; the check uses the flattened length.
        if (maxLength > 0 &&
                (fb.getDocument().getLength() + flattenString.length() >
                        maxLength)) {
            return;
        }// if

        //Проверка на соответствие формату
        StringBuffer sb = new StringBuffer(fb.getDocument().getText(0,
                fb.getDocument().getLength()));
        sb.insert(offset, flattenString);
        ParsePosition position = new ParsePosition(0);
        if (format != null) {
            format.parseObject(sb.toString(), position);
            // The edit is kept only if parsing from index 0 consumed every character of the
            // candidate text.
            if (position.getIndex() == sb.length()) {
                fb.insertString(offset, flattenString, attr);
            }// if
        } else {
            fb.insertString(offset, flattenString, attr);
        }// else
    }// insertString

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text,
                        AttributeSet attrs)
            throws BadLocationException {
        final String value;

        // Null replacement text turns the call into a plain deletion of length characters.
        if (text == null) {
            text = "";
        }
        if (singleLine) {
            if (text.matches("(\n|\r)+")) {
                return;
            }
            value = flattenWhitespace(text);
        } else {
            value = text;
        }// else

        // The length check counts removed characters: with 8 characters in the document, a cap of
        // 10 and 2 replaced by 3, 8 + 3 - 2 = 9 passes.
        if (maxLength > 0 &&
                (fb.getDocument().getLength() + value.length() - length >
                        maxLength)) {
            return;
        }// if

        StringBuffer sb = new StringBuffer(fb.getDocument().getText(0,
                fb.getDocument().getLength()));
        sb.replace(offset, offset + length, value);
        ParsePosition position = new ParsePosition(0);
        if (format != null) {
            format.parseObject(sb.toString(), position);
            if (position.getIndex() == sb.length()) {
                fb.replace(offset, length, value, attrs);
            }// if
        } else {
            fb.replace(offset, length, value, attrs);
        }// else
    }// replace

    private String flattenWhitespace(String text) {
        return text.replaceAll("(\n|\r)+", " ").replaceAll("\t", "     ");
    }// flattenWhitespace
}
