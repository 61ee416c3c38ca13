package com.melrinia.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.StringTokenizer;

public class DateMaskFormatter extends CharToken {

    public DateMaskFormatter(char delim){
        super("0123456789" + delim, 10);
        setInverted(true);
    }

    public String parseObject(String text, ParsePosition pos) {
        int startIndex = pos.getIndex();
        String field = super.parseObject(text, pos);
        int newIndex = startIndex;

        StringTokenizer tokenizer = new StringTokenizer(field, ".");
        int i;
        // At most three dot-separated parts are counted; a part longer than two characters, other
        // than the third, ends the scan with two characters taken.
        for (i = 0; tokenizer.hasMoreTokens() && i <= 2; i++) {
            String part = tokenizer.nextToken();
            if (part.length() > 2 && i != 2) {
                newIndex += 2;
                i++;
                break;
            } else {
                newIndex += part.length();
            }
        }
        // Adds one per separator between counted parts, for example "12.03.2024" gives 2+2+4 plus
        // 2 dots, 10.
        i--;
        newIndex += i;
        // Guards an empty field, where i becomes -1.
        if (newIndex < startIndex) newIndex = startIndex;
        pos.setIndex(newIndex);
        return text.substring(startIndex, newIndex);
    }

    public StringBuffer format(String token, StringBuffer appendTo, FieldPosition position) {
        // Lengths 2 and 5 end a day or month part, so a dot is appended: "12" becomes "12.".
        if ((token.length() == 2) || (token.length() == 5)) token += ".";
        return new StringBuffer(token);
    }

    public boolean equals( Object param ) {
        if ( param instanceof DateMaskFormatter ) {
            CharToken token = (CharToken) param;
            return chars.equals(token.chars) && maxLength == token.maxLength;
        } else {
            return false;
        }
    }
}
