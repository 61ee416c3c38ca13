package com.melrinia.util;

import java.text.FieldPosition;

/**
 * Date and time typed as "dd.MM.yyyy HH:mm" with the given separators: only digits and the three
 * separators are taken, at most 16 characters; the separators are added as the parts fill up.
 */
public class DateTimeMaskFormat extends CharToken {
    private final char dateSep;
    private final char space;
    private final char timeSep;

    public DateTimeMaskFormat(char dateSep, char space, char timeSep) {
        super("0123456789" + dateSep + space + timeSep, 16);
        this.dateSep = dateSep;
        this.space = space;
        this.timeSep = timeSep;
        setInverted(true);
    }

    public StringBuffer format(String token, StringBuffer appendTo, FieldPosition position) {
        int len = token.length();
        if (len == 2 || len == 5) token += dateSep;
        else if (len == 10) token += space;
        else if (len == 13) token += timeSep;
        return new StringBuffer(token);
    }
}
