/*
 * Orders keys made of a letter prefix followed by digits, first by the prefix as text and then by
 * the digits as an integer, so "A9" sorts before "A10".
 */
package com.melrinia.ui;

import java.util.Comparator;

class PrefixNumberComparator implements Comparator
{
    final SortKeyProvider parent;

    PrefixNumberComparator(SortKeyProvider parent) {
        this.parent = parent;
    }

    public int compare(Object o1, Object o2) {
        String key1 = (String)o1;
        String key2 = (String)o2;
        int rs = key1.split("[0-9]+")[0].compareTo(key2
                                                   .split("[0-9]+")[0]);
        if (rs == 0) {
            // Splitting "A10" on letter runs gives ["", "10"], so index 1 holds the digits; a key
            // that does not start with letters followed by digits throws here.
            rs = Integer.valueOf(key1.split("[a-zA-Z]+")[1]).
                compareTo(Integer.
                           valueOf(key2.split("[a-zA-Z]+")[1]));
        }
        return rs;
    }
}
