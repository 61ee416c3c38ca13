/*
 * Matches when the second item's text equals the stored value; the first item is ignored. It
 * prints as that value with a '#' prefix.
 */
package com.melrinia.util;

public final class HashTagFilter extends ItemComparator {
    private String value;

    public HashTagFilter(String value) {
        this.value = value;
    }

    @Override
    public boolean compare(Element2 item1, Element2 item2) {
        return value.equals(item2.getText());
    }

    @Override
    public String toString() {
        return String.format("#%s", value);
    }

}
