/*
 * Keeps values with long keys in insertion order and can reorder them by one named field of the
 * values. sort reads the field's type from the first value, picks a comparator for it, stably
 * merge-sorts a copy of the entries and writes the result back ascending or reversed. After clear,
 * the checked methods throw "ObjectSet closed".
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.Vector;

public class SortableObjectSet {
    private Vector elements = new Vector();

    /**
     * Ranges shorter than this are sorted by insertion instead of being split further.
     */
    private static final int INSERTION_SORT_LIMIT = 7;

    SortableObjectSet() {
    }

    void addEntry(long key, Object value) {
        this.elements.addElement(new LongKeyEntry(key, value));
    }

    public int size() {
        if (this.elements == null) {
            throw new ChainedException2("ObjectSet closed");
        }
        return this.elements.size();
    }

    public Object getObject(int i) {
        if (this.elements == null) {
            throw new ChainedException2("ObjectSet closed");
        }
        return ((LongKeyEntry) this.elements.elementAt(i)).value;
    }

    public Long getKey(int i) {
        if (this.elements == null) {
            throw new ChainedException2("ObjectSet closed");
        }
        return new Long(((LongKeyEntry) this.elements.elementAt(i)).key);
    }

    public Long getKeyOf(Object obj) {
        if (this.elements == null) {
            throw new ChainedException2("ObjectSet closed");
        }
        // Searched from the end, so when several entries hold equal values the key of the last
        // added one is returned; no match throws.
        for (int i = this.elements.size() - 1; i >= 0; --i) {
            LongKeyEntry entry = (LongKeyEntry) this.elements.elementAt(i);
            if (entry.value.equals(obj)) {
                return new Long(entry.key);
            }
        }
        throw new ChainedException2("Object not found");
    }

    public Enumeration enumerate() {
        if (this.elements == null) {
            throw new ChainedException2("ObjectSet closed");
        }
        return new ConvertingEnumeration(this.elements.elements());
    }

    public void sort(String fieldName, String direction) {
        if (this.elements == null) {
            throw new ChainedException2("ObjectSet closed");
        }

        if (this.elements.size() == 0) {
            return;
        }
        // The field is resolved on the type of the first value only, and its getter is then
        // applied to every entry's value.
        SortField field = ((PrimitiveTypes) CodecFactory
                .getTypeOf(((LongKeyEntry) this.elements.elementAt(0)).value))
                .getField(fieldName);

        ValueMatcher comparator = comparatorFor(field.getContainer().getType());

        int n = this.elements.size();
        LongKeyEntry[] elementData = new LongKeyEntry[n];

        this.elements.copyInto(elementData);

        // Both arrays start with the same entries because mergeSort swaps their roles at each
        // level; the sorted result ends up in dest.
        LongKeyEntry[] dest = elementData.clone();
        mergeSort(comparator, field, elementData, dest, 0, dest.length, 0);

        // Null, empty or "+" keeps ascending order; any other direction writes dest back reversed,
        // so with three entries dest[0] lands at index 2.
        if ((direction == null) || (direction.length() == 0)
                || ("+".equals(direction))) {
            for (int i = 0; i < n; ++i) {
                this.elements.setElementAt(dest[i], i);
            }
        } else {
            int i = 0;
            for (int j = n - 1; i < n; --j) {
                this.elements.setElementAt(dest[i], j);
                ++i;
            }
        }
    }

    /**
     * Chooses by identity of the Class object; a type with no match throws.
     */
    private ValueMatcher comparatorFor(Class type) {
        if (type == PrimitiveTypes.BYTE_WRAPPER)
            return new ByteConverter();
        if (type == PrimitiveTypes.LONG_WRAPPER)
            return new LongComparator();
        if (type == PrimitiveTypes.INT_WRAPPER)
            return new IntegerValue();
        if (type == PrimitiveTypes.FLOAT_WRAPPER)
            return new FloatType();
        if (type == PrimitiveTypes.FLOAT_PRIMITIVE)
            return new FloatType();
        if (type == PrimitiveTypes.DOUBLE_WRAPPER)
            return new DoubleValue();
        if (type == PrimitiveTypes.STRING)
            return new StringComparisonFilter(null);
        if (type == PrimitiveTypes.BOOLEAN_WRAPPER)
            return new BooleanComparator();
        if (type == PrimitiveTypes.BYTE_WRAPPER)
            return new ByteConverter();
        if (type == PrimitiveTypes.CHAR_WRAPPER)
            return new CharacterComparator();
        if (type == PrimitiveTypes.STRING) {
            return new StringComparisonFilter(null);
        }
        throw new ChainedException2("Cannot get comparator for type "
                + type);
    }

    /**
     * Sorts dest over [low, high) using src as scratch holding the same entries; off shifts
     * indices into src, and since sort passes 0 the recursive -off stays 0.
     */
    private static void mergeSort(ValueMatcher comparator, SortField field,
            LongKeyEntry[] src, LongKeyEntry[] dest, int low, int high, int off) {
        int length = high - low;
        if (length < INSERTION_SORT_LIMIT) {
            // Insertion sort by adjacent swaps; moving only on a strict greater-than keeps equal
            // entries in their original order.
            for (int i = low; i < high; ++i)
                for (int j = i; (j > low)
                        && (comparator.compareValues(field.getValue(dest[(j - 1)].value), field
                                .getValue(dest[j].value)) > 0); --j)
                    swap(dest, j, j - 1);
            return;
        }

        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        // + binds tighter than >>, so this is (low + high) / 2 for non-negative bounds, e.g. 0 and
        // 10 give 5.
        int mid = low + high >> 1;
        mergeSort(comparator, field, dest, src, low, mid, -off);
        mergeSort(comparator, field, dest, src, mid, high, -off);

        // If the left half's last entry does not exceed the right half's first, the halves are
        // already in order and are copied over unmerged.
        if (comparator.compareValues(field.getValue(src[(mid - 1)].value),
                field.getValue(src[mid].value)) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }

        int p = low;
        int q = mid;
        for (int i = destLow; i < destHigh; ++i) {
            // Takes from the right only when the left is used up or its head is strictly greater,
            // so ties come from the left and the sort stays stable.
            if ((q < high)
                    && ((p >= mid) || (comparator.compareValues(field
                            .getValue(src[p].value), field.getValue(src[q].value)) > 0))) {
                dest[i] = src[(q++)];
            } else {
                dest[i] = src[(p++)];
            }
        }
    }

    private static void swap(Object[] array, int a, int b) {
        Object t = array[a];
        array[a] = array[b];
        array[b] = t;
    }

    public void clear() {
        this.elements = null;
    }

    public String toString() {
        return this.elements.toString();
    }
}
