/*
 * Swing document filter that lets an insert or replace through only if the whole resulting text is
 * fully consumed by the Format and fits the length limit. Line breaks become one space and tabs
 * become five spaces before any check. A CharToken formatter supplies the limit and has its own
 * enforcement turned off, so this filter does the checking. With any other formatter the limit
 * stays 0, meaning no limit.
 */
package com.melrinia.util;

import java.text.Format;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class FormatDocumentFilter extends DocumentFilter {
    private int maxLength;
    private Format formatter;

    public FormatDocumentFilter(Format formatter) {
        this.formatter = formatter;
        if (formatter instanceof CharToken) {
            CharToken ct = (CharToken) formatter;
            maxLength = ct.getMaxLength();
            ct.setLimitEnforced(false);
        }
    }

    public void insertString(DocumentFilter.FilterBypass fb,
                             int offset, String text, AttributeSet attr)
            throws BadLocationException {
        // Text made only of line breaks is dropped. A lone tab is not dropped here; it is expanded
        // below.
        if (text.matches("(\n|\r)+")) return;

        text = text.replaceAll("(\n|\r)+", " ");
        text = text.replaceAll("\t", "     ");
        // The limit is checked after tab expansion. Example: with 8 characters present and a limit
        // of 10, "ab" fits (10), but a tab counts as 5 and is rejected (13).
        if (maxLength > 0
                && (fb.getDocument().getLength()
                + text.length()) > maxLength) return;
        // A copy of the current text with the edit applied is validated before the real document
        // is touched.
        StringBuffer buf = new StringBuffer(
                fb.getDocument().getText(0, fb.getDocument().getLength()));
        buf.insert(offset, text);
        if (isValid(buf)) {
            fb.insertString(offset, text, attr);
        }
    }

    public void replace(DocumentFilter.FilterBypass fb,
                        int offset, int length,
                        String text, AttributeSet attr)
            throws BadLocationException {
        // Null text means a pure deletion.
        if (text == null) text = "";
        if (text.matches("(\n|\r|\t)+")) return;

        text = text.replaceAll("(\n|\r)+", " ");
        text = text.replaceAll("\t", "     ");
        // The removed length is subtracted. Example: with 10 characters and a limit of 10,
        // replacing 2 characters with 3 gives 11 and is rejected.
        if (maxLength > 0
                && (fb.getDocument().getLength()
                + text.length() - length) > maxLength) return;
        StringBuffer buf = new StringBuffer(
                fb.getDocument().getText(0, fb.getDocument().getLength()));
        buf.replace(offset, offset + length, text);
        if (isValid(buf)) {
            fb.replace(offset, length, text, attr);
        }
    }

    /**
     * With no formatter every text is accepted. Otherwise parsing must end exactly at the buffer's
     * end, so trailing unparsed characters reject the edit. A failed parse leaves the index at 0,
     * so an empty buffer is accepted.
     */
    protected boolean isValid(StringBuffer buf) {
        boolean isValid = (formatter == null) ? true : false;
        ParsePosition pos = new ParsePosition(0);
        if (!isValid) {
            formatter.parseObject(buf.toString(), pos);
            if (pos.getIndex() == buf.length()) isValid = true;
        }
        return isValid;
    }
}
