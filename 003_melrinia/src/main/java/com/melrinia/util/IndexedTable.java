/*
 * Two int arrays of one fixed capacity plus a public size starting at zero; nothing here grows the
 * arrays or checks size.
 */
package com.melrinia.util;

public final class IndexedTable {

    public final int[] keys;
    public final int[] values;
    public int size = 0;

    IndexedTable(int initialCapacity) {
        keys = new int[initialCapacity];
        values = new int[initialCapacity];
    }
}
