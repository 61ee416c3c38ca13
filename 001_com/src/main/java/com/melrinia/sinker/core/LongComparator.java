/*
 * Orders two Long arguments by value as -1, 0 or 1; a non-Long argument throws ClassCastException.
 */
package com.melrinia.sinker.core;

public class LongComparator implements Comparator {
    public int compareTo(Object a, Object b) {
        long d1 = ((Long)a).longValue();
        long d2 = ((Long)b).longValue();

        if (d1 < d2)
            return -1;
        else if(d1 == d2)
            return 0;
        else
            return 1;
    }
}
