package com.melrinia.swing.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders table values of mixed kinds: text by the locale's collation, numbers by value, other
 * comparable values of one class by their own order, anything else by its text. The descending
 * flag reverses the order.
 */
public class SortingCollator implements Comparator, Serializable {

    protected boolean descending;

    private final Locale locale;

    private transient Collator collator;

    public SortingCollator() {
        this(Locale.getDefault());
    }

    public SortingCollator(Locale locale) {
        this.locale = locale;
    }

    protected int applyDescending(int result) {
        return descending ? -result : result;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result;
        if (o1 instanceof Number && o2 instanceof Number) {
            result = new BigDecimal(o1.toString()).compareTo(new BigDecimal(o2.toString()));
        } else if (o1 instanceof String || o2 instanceof String
                || !(o1 instanceof Comparable) || o1.getClass() != o2.getClass()) {
            if (collator == null) {
                collator = Collator.getInstance(locale);
            }
            result = collator.compare(String.valueOf(o1), String.valueOf(o2));
        } else {
            result = ((Comparable) o1).compareTo(o2);
        }
        return applyDescending(result);
    }
}
