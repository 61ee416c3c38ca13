package com.melrinia.swing.table;

/**
 * Describes the state of a sorting column.
 */
class SortState {
    /**
     * Plain holder; ascending is the default direction.
     */
    int sortIndex;
    boolean ascending = true;
}
