package com.melrinia.ui;

import com.melrinia.document.DefaultContent;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * Orders budget items by CODE: the codes are split on any of ".,/-;" and compared token by
 * token; a token compares its leading number by value, then the rest as text, so "9" comes
 * before "10" and "1.2" before "1.2.1".
 */
class CodeComparator implements Comparator<DefaultContent> {
    private static final String DELIM = ".,/-;";

    public int compare(DefaultContent o1, DefaultContent o2) {
        StringTokenizer st1 = new StringTokenizer(o1.getValue("CODE"), DELIM);
        StringTokenizer st2 = new StringTokenizer(o2.getValue("CODE"), DELIM);
        while (st1.hasMoreTokens()) {
            if (!st2.hasMoreTokens()) {
                return 1;
            }
            int res = compareTokens(st1.nextToken(), st2.nextToken());
            if (res != 0) {
                return res;
            }
        }
        return st2.hasMoreTokens() ? -1 : 0;
    }

    private int compareTokens(String s1, String s2) {
        int pos1 = digits(s1);
        int pos2 = digits(s2);
        int value;
        if (pos1 > 0 && pos2 > 0) {
            value = new BigInteger(s1.substring(0, pos1)).compareTo(new BigInteger(s2.substring(0, pos2)));
        } else {
            // A token with a leading number comes first.
            value = pos1 > 0 ? -1 : (pos2 > 0 ? 1 : 0);
        }
        return value != 0 ? value : s1.substring(pos1).compareTo(s2.substring(pos2));
    }

    /**
     * Length of the leading run of digits of s.
     */
    private static int digits(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
