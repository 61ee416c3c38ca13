package com.melrinia.util;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * An amount: formatted as MoneyFormat does, with the digits of the whole part grouped by three
 * with spaces ("1 234 567.89"); spaces after the parse position are dropped when parsing.
 */
public class AmountFormat extends MoneyFormat {

    public AmountFormat(String mask, int length) {
        super(mask, length);
    }

    public StringBuffer format(String s, StringBuffer buf, FieldPosition field) {
        StringBuffer plain = super.format(s, new StringBuffer(), field);
        int i = 0;
        while (i < plain.length() && !Character.isDigit(plain.charAt(i))) {
            buf.append(plain.charAt(i++));
        }
        int start = i;
        while (i < plain.length() && Character.isDigit(plain.charAt(i))) i++;
        for (int k = start; k < i; k++) {
            if (k != start && (i - k) % 3 == 0) buf.append(' ');
            buf.append(plain.charAt(k));
        }
        return buf.append(plain, i, plain.length());
    }

    public String parse(String s, ParsePosition pos) {
        String head = s.substring(0, pos.getIndex());
        String res = super.parse(head + s.substring(pos.getIndex()).replace(" ", ""), pos);
        int k = head.length();
        for (int n = head.length(); n < pos.getIndex(); n++) {
            while (s.charAt(k) == ' ') k++;
            k++;
        }
        pos.setIndex(k);
        return res;
    }
}
