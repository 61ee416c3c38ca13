package com.melrinia.ui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format of an input field that takes only some characters and at most maxLength of them. The
 * characters given are the ones refused, or, once setInverted(true), the only ones taken.
 */
public class CharFilterFormat extends Format {

    String chars;
    int maxLength;
    boolean inverted;

    public CharFilterFormat(String chars, int maxLength) {
        this.chars = chars;
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /** Appends the characters of the value that the filter takes, at most maxLength of them. */
    public StringBuffer appendFiltered(String value, StringBuffer buffer, FieldPosition position) {
        int taken = 0;
        for (int i = 0; i < value.length() && taken < maxLength; i++) {
            if (inverted == (chars.indexOf(value.charAt(i)) != -1)) {
                buffer.append(value.charAt(i));
                taken++;
            }
        }
        return buffer;
    }

    /** The value's text as the field shows it. */
    public String filter(String value) {
        return appendFiltered(value, new StringBuffer(), new FieldPosition(0)).toString();
    }

    /** The leading part of the text that the filter takes. */
    public String parseFiltered(String text, ParsePosition position) {
        int start = position.getIndex();
        int pos = start;
        while (pos < text.length() && pos < maxLength
                && !(inverted ^ chars.indexOf(text.charAt(pos)) != -1)) {
            pos++;
        }
        position.setIndex(pos);
        return text.substring(start, pos);
    }

    /** The characters the field may take, or null when any may be typed. */
    public char[] getEditChars() {
        return inverted ? chars.toCharArray() : null;
    }

    @Override
    public StringBuffer format(Object value, StringBuffer buffer, FieldPosition position) {
        return buffer.append(appendFiltered(value == null ? "" : value.toString(), new StringBuffer(), position));
    }

    @Override
    public Object parseObject(String text, ParsePosition position) {
        return parseFiltered(text, position);
    }
}
