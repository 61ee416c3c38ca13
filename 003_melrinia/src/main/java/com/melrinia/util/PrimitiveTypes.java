package com.melrinia.util;

import java.util.Vector;

/**
  *  Base for codecs whose fields are kept sorted by name.
  */
public abstract class PrimitiveTypes extends ValueCodec {

    private SortField[] fields;

    public PrimitiveTypes(int X, Class Y) {
        super(X,Y);
    }

    /**
     * Copies the vector and sorts it by name, so getFieldAt positions follow name order. A
     * non-SortField element makes copyInto throw ArrayStoreException.
     */
    public void setFields(Vector fieldVect) {

        fields = new SortField[fieldVect.size()];
        fieldVect.copyInto(fields);
        sort(fields);

    }

    /**
     * Linear search by exact name; setFields must have run, and an unknown name throws instead of
     * returning -1.
     */
    public int indexOfField(String name) {

        SortField[] fieldVect = fields;
        for (int i = 0; i < fieldVect.length; i++) {
            if (fieldVect[i].getName().equals(name)) {
                return i;
            }
        }
        throw new ChainedException2("Field not found");
    }

    public SortField getField(String name) {

        SortField[] fieldVect = fields;
        for (int i = 0; i < fieldVect.length; i++) {
            SortField sf = fieldVect[i];
            if (sf.getName().equals(name)) {
                return sf;
            }
        }
        throw new ChainedException2("Field not found");
    }

    public SortField getFieldAt(int which) {
        return fields[which];
    }

    public int fieldCount() {
        return fields.length;
    }

    private static void sort(SortField[] a) {
        // Sorts from a clone into the original array, so fields with equal names keep their input
        // order.
        SortField aux[] = a.clone();
        mergeSort(aux, a, 0, a.length);
    }

    private static void mergeSort(SortField src[], SortField dest[],
                                  int low, int high) {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i = low; i < high; i++)
                for (int j = i; j > low &&
                     dest[j-1].getName().compareTo(dest[j].getName()) > 0; j--) {
                    swap(dest, j, j - 1);
                }
            return;
        }

        // Recursively sort halves of dest into src
        int mid = (low + high) >> 1;
        // The arrays swap roles at each level, so both halves end up sorted in src, ready to merge
        // into dest.
        mergeSort(dest, src, low, mid);
        mergeSort(dest, src, mid, high);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (src[mid-1].getName().compareTo(src[mid].getName()) <= 0) {
            System.arraycopy(src, low, dest, low, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = low, p = low, q = mid; i < high; i++) {
            // Ties take the left half first, which keeps the sort stable.
            if (q >= high || p < mid &&
                          src[p].getName().compareTo(src[q].getName()) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }

    private static void swap(SortField[] x, int a, int b) {
        SortField t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

}
