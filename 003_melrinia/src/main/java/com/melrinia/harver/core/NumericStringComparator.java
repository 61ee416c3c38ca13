/*
 * Compares strings holding decimal integers by numeric value rather than text order, so "9" sorts
 * before "10"; non-numeric strings throw.
 */
package com.melrinia.harver.core;

import java.util.Comparator;

class NumericStringComparator implements Comparator {
    final DocumentEditorFrame owner;

    NumericStringComparator(DocumentEditorFrame dcf) {
        owner = dcf;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return Integer.parseInt((String) o1) - Integer.parseInt((String) o2);
    }
}
