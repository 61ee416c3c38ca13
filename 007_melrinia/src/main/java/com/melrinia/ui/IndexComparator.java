package com.melrinia.ui;

import java.util.Locale;

/**
 * Sorts values, and rows of an observable by a list of named fields, each field with its own
 * direction.
 */
public class IndexComparator extends MixedTypeCollator {
    // User-supplied values:
    private String[] indices = new String[0];
    private boolean[] indicesDescending = new boolean[0];

    /**
     * Get the names of indices to order data by.
     */
    public String[] getIndices() {
        return indices;
    }

    /**
     * Determine if data is to be sorted by indices in a descending
     *  fashion.
     *
     * @return True if data is to be sorted in descending order.
     */
    public boolean[] getIndicesDescending() {
        return indicesDescending;
    }

    /**
     * Set the indices used to sort data.
     *   indices and indicesDescending values
     *  must have equal lengths.
     * @param indices The names of the indices to sort by.
     * @param indicesDescending The ordering of each of the indices.
     */
    public void setIndices(String[] indices, boolean[] indicesDescending) {
        if (indices == null) {
            indices = new String[0];
        }

        if (indicesDescending == null) {
            indicesDescending = new boolean[0];
        }

        // Each index needs its own direction flag, so the arrays are paired by position; a null
        // array is treated as empty before the check.
        if (indices.length != indicesDescending.length) {
            throw new IllegalArgumentException("indices and indicesDescending must be same length");
        }

        this.indices = indices;
        this.indicesDescending = indicesDescending;
    }

    /**
     *  Construct a new index comparator using the default locale.
     */
    public IndexComparator() {
    }

    /**
     *  Construct a new index comparator using the supplied locale.
     * @param locale The locale to sort data with respect to.
     */
    public IndexComparator(Locale locale) {
        super(locale);
    }

    /**
     *  Compare two objects.
     * @param o1 the first object.
     * @param o2 the second object.
     * @return Negative if o1 < o2, postive if o1 > o2, and zero if
     *              o1 = o2.
     */
    @Override
    public int compare(Object o1, Object o2) {
        if ((o1 == null) && (o2 == null)) {
            return 0;
        }

        // A single null is ranked by adjust, which decides where nulls fall relative to other
        // values.
        if (o1 == null) {
            return adjust(-1);
        } else if (o2 == null) {
            return adjust(1);
        }

        // If we are comparing rows use the rowLabel
        if (o1 instanceof ObservableItem) {
            if (o2 instanceof ObservableItem) {
                return compareRows((ObservableItem) o1, (ObservableItem) o2);
            } else {
                return compare(((ObservableItem) o1).getLabel(), o2);
            }
        } else if (o2 instanceof ObservableItem) {
            return compare(o1, ((ObservableItem) o2).getLabel());
        } else {
            return super.compare(o1, o2);
        }
    }

    /**
     * Compare two rows of an observable.
     */
    int compareRows(ObservableItem row1, ObservableItem row2) {
        if (indices.length == 0) {
            return compare((Object) row1.getLabel(), (Object) row2.getLabel());
        } else {
            // The inherited descending flag is switched per index and put back after each field
            // compare, so the caller's setting survives the loop.
            boolean originalValue = this.reversed;

            for (int i = 0; i < indices.length; i++) {
                // Null or empty index names are skipped rather than read from the rows.
                if ((indices[i] == null) || indices[i].length() == 0) {
                    continue;
                }

                this.reversed = indicesDescending[i];

                int result = compare(row1.getField(indices[i]),
                        row2.getField(indices[i]));

                this.reversed = originalValue;

                // The first index that tells the rows apart decides; later indices only break
                // ties.
                if (result != 0) {
                    return result;
                }
            }

            // Rows equal on every usable index compare as equal, even when their labels differ.
            return 0;
        }
    }
}
