/*
 * Orders values for table sorting. Null and the empty string are handled as empty values before
 * any other test, and a LabeledItem compared with a plain value is unwrapped to its label;
 * everything else goes to MixedTypeCollator. Two LabeledItems are compared by label when no sort
 * keys are set. Otherwise they are compared by the attribute named in each indices entry in turn,
 * each with its own descending flag, until one differs.
 */
package com.melrinia.swing.table;

import java.io.Serializable;
import java.util.Locale;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.ui.MixedTypeCollator;

/**
 * A collator for LabeledItems and its attributes.
 */
public class ItemCollator extends MixedTypeCollator implements Serializable {
    private String[] indices = new String[0];
    private boolean[] indicesDescending = new boolean[0];

    public ItemCollator() {}

    public ItemCollator(Locale locale) {
        super(locale);
    }

    public String[] getIndices() {
        return indices;
    }

    public boolean[] getIndicesDescending() {
        return indicesDescending;
    }

    public void setIndices(String[] indices, boolean[] indicesDescending) {
        // A null for either array counts as no sort keys; after that substitution a length
        // mismatch is rejected, so indices and indicesDescending stay index-aligned and are stored
        // as passed.
        if (indices == null) {
            indices = new String[0];
        }
        if (indicesDescending == null) {
            indicesDescending = new boolean[0];
        }
        if (indices.length != indicesDescending.length) {
            throw new IllegalArgumentException("indices and indicesDescending must be same length");
        }
        this.indices = indices;
        this.indicesDescending = indicesDescending;
    }

    /**
     * Mixed data compare support.
     */
    @Override
    public int compare(Object o1, Object o2) {
        // null values are always lower
        if (isEmpty(o1) && isEmpty(o2)) {
            return 0;
        } else if (isEmpty(o1)) {
            return adjust(-1);
        } else if (isEmpty(o2)) {
            return adjust(1);
        } else if (o1 instanceof LabeledItem) {
            if (o2 instanceof LabeledItem) {
                return compare((LabeledItem) o1, (LabeledItem) o2);
            } else {
                return compare(((LabeledItem) o1).getLabel(), o2);
            }
        } else if (o2 instanceof LabeledItem) {
            return compare(o1, ((LabeledItem) o2).getLabel());
        }
        return super.compare(o1, o2);
    }

    private boolean isEmpty(Object o) {
        // A String of spaces does not count as empty here.
        return o == null || "".equals(o);
    }

    int compare(LabeledItem i1, LabeledItem i2) {
        int index;
        if (indices.length == 0) {
            return compare((Object) i1.getLabel(), (Object) i2.getLabel());
        } else {
            // The inherited reversed flag is swapped for each key's direction while that key is
            // compared and then put back. For example, keys {"date","name"} with flags
            // {true,false} compare dates descending and names ascending only on a date tie.
            boolean temp_desc = this.reversed;
            for (index = 0; index < indices.length; index++) {
                // Null or blank key names are skipped rather than compared.
                if (indices[index] == null || indices[index].length() == 0) {
                    continue;
                }
                this.reversed = indicesDescending[index];
                int result = compare(i1.getAttribute(indices[index]),
                    i2.getAttribute(indices[index]));
                this.reversed = temp_desc;
                if (result != 0) {
                    return result;
                }
            }
        }
        return 0;
    }
}
