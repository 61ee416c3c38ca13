/*
 * Document filter that accepts an edit only when the whole resulting text still parses completely
 * with the given Format. Before the check, line breaks become a space and tabs become five spaces.
 * For a CharMaskFormat, the mask's maximum length caps the document length.
 */
package com.melrinia.ui;

import java.text.Format;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class FormattedTextFilter extends DocumentFilter{
    private int maxLength;
    private Format format;
    final DialogController dialogController;

    public FormattedTextFilter(DialogController dialogcontroller, Format format) {
        dialogController = dialogcontroller;
        this.format = format;
        if (format instanceof CharMaskFormat) {
            CharMaskFormat charmaskformat = (CharMaskFormat) format;
            maxLength = charmaskformat.getMaxLength();
            charmaskformat.setStrictLength(false);
        }
    }

    public void insertString(javax.swing.text.DocumentFilter.FilterBypass filterbypass, int i, String inputText, AttributeSet attributeset) throws BadLocationException {
        // Input made only of line breaks is dropped rather than turned into a space.
        if (inputText.matches("(\n|\r)+")){
            return;
        }
        inputText = inputText.replaceAll("(\n|\r)+", " ").replaceAll("\t","     ");
        if (maxLength > 0) {
            // The edit is rejected whole, not truncated: with maxLength 10, a document of 8 and an
            // insert of 3 gives 11, so nothing is inserted.
            if (filterbypass.getDocument().getLength() + inputText.length() > maxLength) {
                return;
            }

        }
        StringBuffer stringbuffer = new StringBuffer(filterbypass.getDocument().getText(0, filterbypass.getDocument().getLength()));
        stringbuffer.insert(i, inputText);
        if (isValid(stringbuffer)) {
            filterbypass.insertString(i, inputText, attributeset);
        }
    }

    public void replace(javax.swing.text.DocumentFilter.FilterBypass filterbypass, int i, int j, String inputString, AttributeSet attributeset)
            throws BadLocationException {
        if (inputString == null) {
            inputString = "";
        }
        // Unlike insertString, input made only of tabs is ignored here too. An empty string (a
        // plain deletion) does not match and goes ahead.
        if (inputString.matches("(\n|\r|\t)+")){
            return;
        }
        inputString = inputString.replaceAll("(\n|\r)+", " ").replaceAll("\t","     ");
         if (maxLength > 0) {
            // j is the length being replaced: a document of 10, replacing 2 characters with 3,
            // gives 11 > 10 and is rejected.
            if (((filterbypass.getDocument().getLength() + inputString.length()) - j) > maxLength) {
                return;
            }

        }
        StringBuffer stringbuffer = new StringBuffer(filterbypass.getDocument().getText(0, filterbypass.getDocument().getLength()));
        // The candidate text is built first so validation sees the final content before the
        // document changes.
        stringbuffer.replace(i, i + j, inputString);
        if (isValid(stringbuffer)) {
            filterbypass.replace(i, j, inputString, attributeset);
        }
    }

    protected boolean isValid(StringBuffer stringbuffer) {
        // A null format accepts anything. Otherwise the parse must consume every character:
        // stopping at index 4 of a 6-character text rejects it, and empty text passes because 0
        // equals 0.
        boolean flag = format == null;
        ParsePosition parseposition = new ParsePosition(0);
        if (!flag) {
            format.parseObject(stringbuffer.toString(), parseposition);
            if (parseposition.getIndex() == stringbuffer.length()) {
                flag = true;
            }
        }
        return flag;
    }

}
