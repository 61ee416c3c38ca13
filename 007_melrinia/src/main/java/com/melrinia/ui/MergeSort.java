package com.melrinia.ui;

import com.melrinia.sinker.core.Comparator;

public class MergeSort {

    /**
     * Sorts the specified array into ascending order, according to the
     * <i>natural ordering</i> of its elements.  All elements in the array
     * must implement the {@link com.melrinia.sinker.core.Comparable} interface.  Furthermore, all
     * elements in the array must be <i>mutually comparable</i> (that is,
     * <tt>e1.compareTo(e2)</tt> must not throw a <tt>ClassCastException</tt>
     * for any elements <tt>e1</tt> and <tt>e2</tt> in the array).
     * @throws ClassCastException array contains elements that are not
     * <i>mutually comparable</i> (for example, strings and integers).
     */
    public static void sort(com.melrinia.sinker.core.Comparable[] a) {
        // The clone serves as scratch space; the sorted result ends up in a itself. The sort is
        // stable, so equal elements keep their order.
        mergeSort(a.clone(), a, 0, a.length, null);
    }

    /**
     * Sorts the specified array of objects according to the order induced by
     * the specified comparator.  All elements in the array must be
     * <i>mutually comparable</i> by the specified comparator (that is,
     * <tt>c.compareTo(e1, e2)</tt> must not throw a <tt>ClassCastException</tt>
     * for any elements <tt>e1</tt> and <tt>e2</tt> in the array).
     * @throws ClassCastException array contains elements that are not
     *         <i>mutually comparable</i> using the specified comparator.
     */
    public static void sort(Object[] a, Comparator c) {
        mergeSort(a.clone(), a, 0, a.length, c);
    }

    /**
     * Sorts dest[low, high), using src (a copy of dest) as scratch space.
     */
    private static void mergeSort(Object src[], Object dest[],
        int low, int high, Comparator c) {
        int length = high-low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i=low; i<high; i++)
                for (int j=i; j>low && compare(dest[j-1], dest[j], c)>0; j--)
                    swap(dest, j, j-1);
            return;
        }

        // Recursively sort halves of dest into src
        int mid = (low + high)>>1;
        mergeSort(dest, src, low, mid, c);
        mergeSort(dest, src, mid, high, c);

        // If list is already sorted, just copy from src to dest.
        if (compare(src[mid-1], src[mid], c) <= 0) {
           System.arraycopy(src, low, dest, low, length);
           return;
        }

        // Merge sorted halves (now in src) into dest
        for(int i = low, p = low, q = mid; i < high; i++) {
            // The <= takes from the left half on ties, and that is what keeps the sort stable.
            if (q>=high || p<mid && (compare(src[p], src[q], c) <= 0))
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }

    private static int compare(Object l, Object r, Comparator c) {
        // A null comparator means natural ordering; elements that do not implement Comparable
        // throw ClassCastException.
        if (c != null) {
            return c.compareTo(l, r);
        } else {
            return ((com.melrinia.sinker.core.Comparable)l).compareTo(r);
        }
    }

    private static void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

}
