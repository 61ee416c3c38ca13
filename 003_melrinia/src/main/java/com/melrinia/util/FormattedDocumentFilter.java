package com.melrinia.util;

import java.text.Format;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filters text input: optionally keeps it on a single line, limits its length, and only accepts
 * edits after which the whole text still parses with the format.
 */
public final class FormattedDocumentFilter extends DocumentFilter {

    private int maxLength;
    private boolean singleLine;
    private Format format;

    /**
     * 
     * @param maxLength      max length
     * @param singleLine     single line
     * @param format         formatted pattern
     */
    public FormattedDocumentFilter(int maxLength, boolean singleLine,
        Format format) {
        this.maxLength = maxLength;
        this.singleLine = singleLine;
        this.format = format;

        // The length taken from a CharToken format overrides the maxLength argument.
        if (format instanceof CharToken) {
            this.maxLength = ((CharToken) format).getMaxLength();
        }
    }
    
    /**
     * <br>Функция срабатывает на вставку нового текста в сушестующий 
     * <br>Если вставляемый текст удовлетворяет маске то выполняем
     * 
     * @exception BadLocationException
     */
    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offset, 
        String string, AttributeSet attr) throws BadLocationException {
        if (singleLine) {
            // An insert made only of line breaks, such as Enter, is dropped; mixed text has its
            // breaks turned into spaces instead.
            if (string.matches("(\n|\r)+")) {
                return;
            } else {
                string = flattenNewlines(string);
            }
        }
        
        // Length is checked after flattening, because a tab grows to 5 spaces; a maxLength of 0 or
        // less means no limit.
        if (maxLength > 0 && fb.getDocument().getLength() + 
            string.length() > maxLength) {
            return;
        }
        StringBuffer sb = new StringBuffer(
            fb.getDocument().getText(0, fb.getDocument().getLength())
        );
        sb.insert(offset, string);

        ParsePosition pp = new ParsePosition(0);
        if (format != null) {
            format.parseObject(sb.toString(), pp);
            // The parse must consume the whole candidate text; a valid prefix alone, e.g. "12a"
            // for a number format, rejects the edit.
            if (pp.getIndex() == sb.length()) {
                fb.insertString(offset, string, attr); 
            }
        } else {
            fb.insertString(offset, string, attr);     
        }
    }

    /**
     * <br>Функция срабатывает на замену текста, в случае ее выполнения 
     * <br>: удаляем тект в точке вставки на величину строки и затем 
     * добавляем новый текст
     * 
     * @param fb 
     * @param offset  offset
     * @param length  length
     * @param string  string
     * @param attrs   attributes
     * 
     * @exception BadLocationException
     */
    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset, 
        int length, String string, AttributeSet attrs) 
        throws BadLocationException {
        if (string == null) {
            string = "";
        }
        if (singleLine) {
            if (string.matches("(\n|\r)+")) {
                return;
            } else {
                string = flattenNewlines(string);
            }
        }
        
        // The length after the edit is the current length minus the replaced span plus the new
        // text.
        if (maxLength > 0 && fb.getDocument().getLength() + string.length() - 
            length > maxLength) {
            return;
        }

        StringBuffer sb = new StringBuffer(
            fb.getDocument().getText(0, fb.getDocument().getLength())
        );
        sb.replace(offset, offset + length, string);

        ParsePosition pp = new ParsePosition(0);
        if (format != null) {
            format.parseObject(sb.toString(), pp);
            if (pp.getIndex() == sb.length()) {
                fb.replace(offset, length, string, attrs);
            }
        } else {
            fb.replace(offset, length, string, attrs);        
        }
    }


    private String flattenNewlines(String s) {
        // Runs of CR/LF become a single space, and each tab becomes five spaces.
        return s.replaceAll("(\n|\r)+", " ").replaceAll("\t", "     ");
    }
}
