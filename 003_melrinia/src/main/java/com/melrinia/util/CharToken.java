package com.melrinia.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Format of a text field by a set of characters. Normally the characters of the set are the
 * masked ones (shown as spaces, ending a parsed token); inverted, the set holds the only
 * characters taken. Text is cut at maxLength.
 */
public class CharToken extends Format {
    protected String chars;
    protected int maxLength;
    protected boolean inverted;
    protected boolean fixed;
    protected boolean trimming = true;
    protected boolean limitEnforced = true;
    protected String extraParam;

    public CharToken(String chars) {
        this(chars, Integer.MAX_VALUE);
    }

    public CharToken(String chars, int maxLength) {
        this.chars = chars;
        this.maxLength = maxLength;
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException("Cannot format given Object as String");
        }
        return format((String) obj, toAppendTo, pos);
    }

    public StringBuffer format(String text, StringBuffer toAppendTo, FieldPosition pos) {
        for (int i = 0; i < text.length() && i < maxLength; i++) {
            char c = text.charAt(i);
            toAppendTo.append(inverted ^ chars.indexOf(c) != -1 ? ' ' : c);
        }
        return toAppendTo;
    }

    public Object parseObject(String source) throws ParseException {
        if (trimming) {
            source = source.trim();
        }
        if (fixed && source.length() != maxLength) {
            throw new ParseException("Invalid length", maxLength);
        }
        return parseObject(source, new ParsePosition(0));
    }

    public String parseObject(String source, ParsePosition pos) {
        return parse(source, pos);
    }

    /**
     * Takes the run of characters the set lets through from pos on and moves pos past it.
     */
    public String parse(String source, ParsePosition pos) {
        int start = pos.getIndex();
        int end = start;
        while (end < source.length() && (!limitEnforced || end - start < maxLength)
                && !(inverted ^ chars.indexOf(source.charAt(end)) != -1)) {
            end++;
        }
        pos.setIndex(end);
        return source.substring(start, end);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setTrimming(boolean trimming) {
        this.trimming = trimming;
    }

    public void setLimitEnforced(boolean limitEnforced) {
        this.limitEnforced = limitEnforced;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public char[] getExtraChars() {
        return extraParam == null ? null : extraParam.toCharArray();
    }
}
