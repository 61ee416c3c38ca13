/*
 * Sorts Integer values in descending order by negating their natural comparison; compare casts
 * both arguments to Integer.
 */
package com.melrinia.ibank.export;

import java.util.Comparator;

final class ReverseIntegerComparator implements Comparator
{
    public int compareReversed(Integer o1, Integer o2)
    {
        return - o1.compareTo(o2);
    }

    public int compare(Object o1, Object o2)
    {
        return compareReversed((Integer)o1, (Integer)o2);
    }
}
